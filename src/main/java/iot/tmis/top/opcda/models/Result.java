/*
 * Serializable value object that pairs an OPC item id with the JIVariant value read for it, filled
 * through either constructor or the setters, and printed by toString.
 */
package iot.tmis.top.opcda.models;

import java.io.Serializable;

import org.jinterop.dcom.core.JIVariant;

public class Result implements Serializable {
    private String itemId;
    private JIVariant jvalue;

    /**
     * Leaves both fields null, so toString prints them as null until the setters run.
     */
    public Result() {
    }

    public Result(String itemId, JIVariant jvalue) {
        this.itemId = itemId;
        this.jvalue = jvalue;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public JIVariant getJvalue() {
        return jvalue;
    }

    public void setJvalue(JIVariant jvalue) {
        this.jvalue = jvalue;
    }

    @Override
    public String toString() {
        // The value part relies on JIVariant's own toString.
        return "Result{" +
                "itemId='" + itemId + '\'' +
                ", jvalue=" + jvalue +
                '}';
    }
}
