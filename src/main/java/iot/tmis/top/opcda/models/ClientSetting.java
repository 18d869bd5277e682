/*
 * Holds one OPC DA client's device list and its connection settings, and derives the
 * ConnectionInformation from those settings once, when the object is constructed. toString gives a
 * compact summary of each device: its id, uid, name, model and tag and command counts, instead of
 * its full configuration.
 */
package iot.tmis.top.opcda.models;

import iot.tmis.top.opcda.services.TypeConvert;

import java.util.ArrayList;
import java.util.List;

import org.openscada.opc.lib.common.ConnectionInformation;

/**
 * OPC Client 连接配置
 */
public class ClientSetting {

    private List<Device> devices;
    private Settings settings;
    private ConnectionInformation cInformation;

    public ClientSetting(List<Device> devices, Settings settings) {
        this.devices = devices;
        this.settings = settings;
        // The connection information is computed once here, and DaClientService.connect uses this
        // stored value.
        this.cInformation = TypeConvert.setting2CI(settings);
    }

    public List<Device> getDevices() {
        return devices;
    }
    public ConnectionInformation getCInformation() {
        return cInformation;
    }
    public Settings getSettings() {
        return settings;
    }

    private String deviceDigest(Device device) {
        // A null tag or command list counts as 0, but each device must have a device config with
        // settings, because getDeviceConfig() and getSettings() are dereferenced without a check.
        int tagCount = null == device.getDeviceConfig ().getTags()? 0 : device.getDeviceConfig().getTags().size();
        int commandCount = null == device.getDeviceConfig ().getCommands()? 0 : device.getDeviceConfig().getCommands().size();
        return "Device{" +
                "id='" + device.getId()+ '\'' +
                ", uid='" + device.getUid() + '\'' +
                ", name='" + device.getName() + '\'' +
                ", modelId='" + device.getDeviceConfig().getSettings().getModel() + '\'' +
                ", #tags=" + tagCount + '\'' +
                ", #commands=" + commandCount +"}";
    }

    @Override
    public String toString() {
        List<String> strs = new ArrayList<>();
        for (Device device: devices) {
            strs.add(deviceDigest(device));
        }
        // Device digests are joined with commas, while the settings part relies on Settings' own
        // toString.
        return "ClientSetting [devices=" + String.join(",", strs) + ", settings=" + settings + "]";
    }
}
