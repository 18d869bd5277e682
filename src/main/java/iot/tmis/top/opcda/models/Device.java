/*
 * Represents a device (asset) with its identity and configuration, and merges a model
 * configuration into it. updateConfig replaces the config with a new object. Its settings are the
 * model's fields overlaid by the device's own, and its tags and commands come from the device when
 * present and otherwise from the model.
 */
package iot.tmis.top.opcda.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 设备(资产)
 */
public class Device {
    private String id;
    private String uid;
    private String name;
    private DeviceConfig deviceConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    /**
     * 设备保留自己的配置, 其余取自模型, 合并到设备自己的配置对象中
     * @param model 模型配置
     */
    public void updateConfig(DeviceConfig model) {
        // A device with no config yet takes everything from the model; model itself must not be
        // null, since its getters are called directly.
        DeviceConfig own = deviceConfig == null ? new DeviceConfig() : deviceConfig;
        JSONObject settings = new JSONObject();
        if (model.getSettings() != null) {
            // A JSON round trip turns the settings object into a map so putAll can layer the two
            // sources.
            settings.putAll(JSON.parseObject(JSON.toJSONString(model.getSettings())));
        }
        if (own.getSettings() != null) {
            // Device settings go in second so their keys override the model's; fastjson omits null
            // fields by default, so a null device value leaves the model's value in place.
            settings.putAll(JSON.parseObject(JSON.toJSONString(own.getSettings())));
        }
        deviceConfig = new DeviceConfig();
        deviceConfig.setSettings(settings.toJavaObject(Settings.class));
        // Tag and command lists are taken whole, not merged item by item, so an empty but non-null
        // device list still wins over the model's.
        deviceConfig.setTags(own.getTags() == null ? model.getTags() : own.getTags());
        deviceConfig.setCommands(own.getCommands() == null ? model.getCommands() : own.getCommands());
    }

    @Override
    public String toString() {
        return "Device{id='" + id + "', uid='" + uid + "', name='" + name + "'}";
    }
}
