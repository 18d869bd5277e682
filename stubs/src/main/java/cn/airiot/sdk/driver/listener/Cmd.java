package cn.airiot.sdk.driver.listener;

/**
 * Stand-in for the AirIoT driver SDK: a command (or a tag to write) for one device.
 */
public class Cmd<C> {
    private String deviceId;
    private String serialNo;
    private C command;

    public Cmd(String deviceId, String serialNo, C command) {
        this.deviceId = deviceId;
        this.serialNo = serialNo;
        this.command = command;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public C getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return "Cmd{deviceId='" + deviceId + "', serialNo='" + serialNo + "', command=" + command + "}";
    }
}
