package cn.airiot.sdk.driver.listener;

import java.util.List;

/**
 * Stand-in for the AirIoT driver SDK: one command for several devices.
 */
public class BatchCmd<C> {
    private List<String> deviceIds;
    private String serialNo;
    private C command;

    public BatchCmd(List<String> deviceIds, String serialNo, C command) {
        this.deviceIds = deviceIds;
        this.serialNo = serialNo;
        this.command = command;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public C getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return "BatchCmd{deviceIds=" + deviceIds + ", serialNo='" + serialNo + "', command=" + command + "}";
    }
}
