package cn.airiot.sdk.driver;

import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import java.util.Optional;

/**
 * Stand-in for the AirIoT driver SDK, which no registry serves: the driver that the platform starts
 * ({@link cn.airiot.sdk.Platform}) and hands its commands.
 */
public interface DriverApp<Arg, Command, Tag> {
    void start(Arg config);

    void stop();

    Object run(Cmd<Command> cmd);

    Object batchRun(BatchCmd<Command> cmd);

    Object writeTag(Cmd<Tag> cmd);

    Debug debug(Debug debug);

    String schema();

    Optional<?> getDevice(String deviceId);
}
