/*
 * Holds network options for device settings; the timeout is in seconds and defaults to 0 when
 * unset.
 */
package iot.tmis.top.opcda.models;

public class Network {
    /**
     * 连接超时时间(秒)
     */
    private int timeout;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
