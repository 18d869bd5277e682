package cn.airiot.sdk.model;

/**
 * Stand-in for the AirIoT SDK: the base of a driver's data point (tag); both SDK versions use it.
 */
public class Tag {
    private String id;
    private String name;
    private Object tagValue;
    private Object mod;
    private Object fixed;
    private Object range;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTagValue() {
        return tagValue;
    }

    public void setTagValue(Object tagValue) {
        this.tagValue = tagValue;
    }

    public Object getMod() {
        return mod;
    }

    public void setMod(Object mod) {
        this.mod = mod;
    }

    public Object getFixed() {
        return fixed;
    }

    public void setFixed(Object fixed) {
        this.fixed = fixed;
    }

    public Object getRange() {
        return range;
    }

    public void setRange(Object range) {
        this.range = range;
    }
}
