/*
 * Describes one write made by a command: the target item, its group, a parameter and the value. It
 * converts that value to a DCOM variant through the conversion inherited from DaPoint.
 */
package iot.tmis.top.opcda.models;

import org.jinterop.dcom.core.JIVariant;

/**
 * 指令的写入操作
 */
public class Op implements DaPoint {
    private String itemId;
    private String groupName;
    private String param;
    private Object value;

    public Op() {
    }

    /**
     * Copies the four fields by reference, so the value object is shared with the source op.
     */
    public Op(Op another) {
        this.itemId = another.getItemId();
        this.groupName = another.getGroupName();
        this.param = another.getParam();
        this.value = another.getValue();
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    @Override
    public JIVariant toJIVariant() throws Exception {
        // Passes this op's own value to the inherited single-argument conversion.
        return this.toJIVariant(this.getValue());
    }
}
