package cn.airiot.sdk.driver;

import java.util.List;

/**
 * Stand-in for the AirIoT driver SDK: a driver instance's configuration, its models (tables) and their devices.
 */
public class DriverConfig<C> {
    private String id;
    private C config;
    private List<Table<C>> tables;

    public String getId() {
        return id;
    }

    public C getConfig() {
        return config;
    }

    public List<Table<C>> getTables() {
        return tables;
    }

    public static class Table<C> {
        private String id;
        private C config;
        private List<Device<C>> devices;

        public String getId() {
            return id;
        }

        public C getConfig() {
            return config;
        }

        public List<Device<C>> getDevices() {
            return devices;
        }
    }

    public static class Device<C> {
        private String id;
        private C config;

        public String getId() {
            return id;
        }

        public C getConfig() {
            return config;
        }

        public void setConfig(C config) {
            this.config = config;
        }
    }
}
