/*
 * Describes one write operation: the item it targets, a parameter string and the value to write,
 * each set and read through plain accessors.
 */
package iot.tmis.top.driver.opcda.models;

public class Op {
    private String itemid;

    private String param;

    private Object value;

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
