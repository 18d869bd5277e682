/*
 * Describes a named command made of write operations and extra parameters; a device config holds a
 * list of these, taken from the device or else from its model.
 */
package iot.tmis.top.opcda.models;

import java.util.List;
import java.util.Map;

/**
 * 指令
 */
public class Command {
    private String name;
    private List<Op> ops;
    private Map<String, Object> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
