/*
 * Extends the connection settings with options for each device: an item prefix, a polling
 * interval, a model name and value, and network options. Device.updateConfig rebuilds this object
 * from merged JSON, so each field must survive a fastjson round trip through its getters and
 * setters.
 */
package iot.tmis.top.opcda.models;

/**
 * 设备属性
 */
public class Settings extends ConnectionSetting {
    private String itemPrefixName;
    /**
     * Boxed, so an unset interval stays null and drops out of the JSON merge, letting the model's
     * value show through.
     */
    private Float interval;
    private String model;
    private Object modelValue;
    private Network network;

    public String getItemPrefixName() {
        return itemPrefixName;
    }

    public void setItemPrefixName(String itemPrefixName) {
        this.itemPrefixName = itemPrefixName;
    }

    public Float getInterval() {
        return interval;
    }

    public void setInterval(Float interval) {
        this.interval = interval;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Object getModelValue() {
        return modelValue;
    }

    public void setModelValue(Object modelValue) {
        this.modelValue = modelValue;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    @Override
    public String toString() {
        // Prints the parent's fields, which leave out the password, but omits modelValue and
        // network.
        return "Settings{" + super.toString() +
                ", itemPrefixName='" + itemPrefixName + '\'' +
                ", interval=" + interval +
                ", model='" + model + '\'' +
                '}';
    }
}
