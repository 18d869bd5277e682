/*
 * Holds one model as read from the models JSON: its id, the devices it groups and the DeviceConfig
 * those devices fall back on. It has only plain fields with getters and setters.
 */
package iot.tmis.top.opcda.models;

import java.util.List;

/**
 * 模型
 */
public class Model {
    private String id;
    private List<Device> devices;
    private DeviceConfig deviceConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }
}
