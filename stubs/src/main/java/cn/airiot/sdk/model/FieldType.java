package cn.airiot.sdk.model;

/**
 * Stand-in for the AirIoT SDK: the type of a field's value.
 */
public enum FieldType {
    FLOAT("float");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
