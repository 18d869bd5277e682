/*
 * Serializable bean holding two untyped values, type and string, reached only through getters and
 * setters; both stay null until set.
 */
package iot.tmis.top.opcda.models;

import java.io.Serializable;

public class ResultValue implements Serializable {
    private Object type;
    private Object string;


    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getString() {
        return string;
    }

    public void setString(Object string) {
        this.string = string;
    }



}
