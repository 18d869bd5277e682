/*
 * Holds a command as a list of write operations plus a free-form parameter map; both fields stay
 * null until their setters are called.
 */
package iot.tmis.top.driver.opcda.models;

import java.util.List;
import java.util.Map;

public class Command {
    private List<Op> ops;

    private Map<String, Object> params;

    public List<Op> getOps() {
        return ops;
    }

    public void setOps(List<Op> ops) {
        this.ops = ops;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
