package cn.airiot.sdk.driver.data.model;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AirIoT driver SDK: the values of one device sent to the platform.
 */
public class Point {
    private String id;
    private List<Field> fields;
    private long time;
    private Map<String, String> fieldTypes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setFieldTypes(Map<String, String> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }
}
