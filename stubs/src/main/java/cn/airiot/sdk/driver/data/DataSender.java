package cn.airiot.sdk.driver.data;

import cn.airiot.sdk.Platform;
import cn.airiot.sdk.driver.data.model.Point;
import cn.airiot.sdk.driver.data.model.RunLog;

/**
 * Stand-in for the AirIoT driver SDK: sends points and run logs to the platform, here printed as JSON lines.
 */
public class DataSender {
    public void writePoint(Point point) {
        Platform.print("point", point);
    }

    public void writeRunLog(RunLog runLog) {
        Platform.print("runLog", runLog);
    }

    public boolean isRunning() {
        return true;
    }
}
