/*
 * Extends the SDK tag with an item id and a read/write flag; the two-argument constructor sets the
 * inherited id along with the item id.
 */
package iot.tmis.top.driver.opcda.models;

public class Tag extends cn.airiot.sdk.model.Tag {
    private String itemid;

    private Boolean rw;

    public Tag() {
    }

    public Tag(String id, String itemid) {
        setId(id);
        this.itemid = itemid;
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public Boolean getRw() {
        return rw;
    }

    public void setRw(Boolean rw) {
        this.rw = rw;
    }
}
