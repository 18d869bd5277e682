/*
 * Holds what is needed to reach an OPC server and derives two grouping keys from it. One key
 * groups settings that can share a single server connection, the other groups settings that share
 * host, domain and user. Settings extends this class with options for each device.
 */
package iot.tmis.top.opcda.models;

/**
 * OPC 服务器连接配置
 */
public class ConnectionSetting {
    private String host;
    private String domain;
    private String progId;
    private String user;
    private String password;
    private String clsid;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getProgId() {
        return progId;
    }

    public void setProgId(String progId) {
        this.progId = progId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClsid() {
        return clsid;
    }

    public void setClsid(String clsid) {
        this.clsid = clsid;
    }

    /**
     * 同一个 OPC 连接的 key
     */
    public String connectionKey() {
        // Joins host, domain, progId and clsid with slashes, so user and password never split a
        // connection; null fields print as the text null, e.g. h, d, p and a null clsid give
        // h/d/p/null.
        return String.format("%s/%s/%s/%s", host, domain, progId, clsid);
    }

    /**
     * 同一个 serverList 的 key
     */
    public String domainKey() {
        // Leaves out progId and clsid, so settings for different servers on one host and account
        // share this key.
        return String.format("%s/%s/%s", host, domain, user);
    }

    @Override
    public String toString() {
        // The password is left out of the printed form.
        return "ConnectionSetting{" +
                "host='" + host + '\'' +
                ", domain='" + domain + '\'' +
                ", progId='" + progId + '\'' +
                ", user='" + user + '\'' +
                ", clsid='" + clsid + '\'' +
                '}';
    }
}
