/*
 * Represents an OPC DA data point by extending the SDK tag with a group name, item id, current
 * value, read/write flag and parameter object. The copy constructor copies both the inherited
 * fields and these extra fields. ModelService relies on that copy to prefix item ids on new
 * objects while the originals stay as they are.
 */
package iot.tmis.top.opcda.models;

import java.io.Serializable;

import org.jinterop.dcom.core.JIVariant;

/**
 * 数据点类型
 */
public class Tag extends cn.airiot.sdk.model.Tag implements Serializable, Cloneable, DaPoint{

    private String groupName;
    private String itemId;
    private Object value;
    /**
     * Starts false, so a tag is not marked read/write unless setRw is called.
     */
    private boolean rw = false;
    private Object params;

    public Tag(){

    }
    public Tag(String name, String id, String groupName, String itemId, Object value) {
        this.groupName = groupName;
        this.itemId = itemId;
        this.value = value;
    }

    /**
     * Used by ModelService.addTagPrefix so that changing the copy's itemId leaves the source tag
     * unchanged; params and value are assigned by reference, so the copy and the source share
     * those objects.
     */
    public Tag(Tag another){
        this.setName(another.getName());
        this.setId(another.getId());
        this.setTagValue(another.getTagValue());
        this.setMod(another.getMod());
        this.setFixed(another.getFixed());
        this.setRange(another.getRange());
        this.groupName = another.getGroupName();
        this.itemId = another.getItemId();
        this.value = another.getValue();
        this.rw = another.isRw();
        this.params = another.getParams();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isRw() {
        return rw;
    }

    public void setRw(boolean rw) {
        this.rw = rw;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    /**
     * Delegates to the toJIVariant overload that takes a parameter object, passing this tag's
     * params as that object.
     */
    @Override
    public JIVariant toJIVariant() throws Exception {
        return this.toJIVariant(this.getParams());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "Tag{" +
                "name='" + getName() + '\'' +
                ", id='" + getId() + '\'' +
                ", groupName='" + groupName + '\'' +
                ", itemId='" + itemId + '\'' +
                ", value=" + value +
                ", rw=" + rw +
                ", params=" + params +
                ", tagValue=" + getTagValue() +
                ", fixed=" + getFixed() +
                ", mod=" + getMod() +
                '}';
    }
}
