package cn.airiot.sdk;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AirIoT SDK (older version): the values of one device sent to the platform.
 */
public class Point {
    private String id;
    private String uid;
    private String modelId;
    private String nodeId;
    private List<Field> fields;
    private long time;
    private Map<String, String> fieldTypes;

    public Point() {
    }

    public Point(String id, List<Field> fields, long time, Map<String, String> fieldTypes) {
        this.id = id;
        this.fields = fields;
        this.time = time;
        this.fieldTypes = fieldTypes;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return Platform.GSON.toJson(this);
    }
}
