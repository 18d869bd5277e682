package cn.airiot.sdk;

import cn.airiot.sdk.model.Tag;

/**
 * Stand-in for the AirIoT SDK (older version): one value of a point.
 */
public class Field {
    private final Tag tag;
    private final Object value;

    public Field(Tag tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
