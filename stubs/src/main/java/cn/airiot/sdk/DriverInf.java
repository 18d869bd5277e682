package cn.airiot.sdk;

/**
 * Stand-in for the AirIoT SDK (older version), which no registry serves: the driver interface that {@link App} starts.
 */
public interface DriverInf {
    void start(App app, String models) throws Exception;

    void reload(App app, String models) throws Exception;

    Object debug(App app, Object config);

    String schema(App app) throws Exception;

    void stop(App app);

    void run(App app, String devID, Object cmd) throws Exception;

    void writeTag(App app, String devID, Object cmd) throws Exception;
}
