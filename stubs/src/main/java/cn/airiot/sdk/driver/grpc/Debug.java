package cn.airiot.sdk.driver.grpc;

/**
 * Stand-in for the AirIoT driver SDK: a debug request, its JSON as typed.
 */
public class Debug {
    private final String data;

    public Debug(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
