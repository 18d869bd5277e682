/*
 * Holds nine driver settings, each nullable, with a getter and setter per field. merge layers
 * fallback values under values already set by copying only into fields that are still null.
 * toString prints every field but masks the password.
 */
package iot.tmis.top.driver.opcda.models;

public class Settings {
    private String clsid;

    private String password;

    private String domain;

    private String host;

    private String itemPrefixName;

    /**
     * Boxed rather than primitive so that null can mean unset and let merge supply a value.
     */
    private Double interval;

    private String progid;

    private String user;

    private Network network;

    /**
     * Leaves every field null, so a following merge call fills each one from its argument.
     */
    public Settings() {
    }

    public Settings(String clsid, String password, String domain, String host, String itemPrefixName, Double interval, String progid, String user, Network network) {
        this.clsid = clsid;
        this.password = password;
        this.domain = domain;
        this.host = host;
        this.itemPrefixName = itemPrefixName;
        this.interval = interval;
        this.progid = progid;
        this.user = user;
        this.network = network;
    }

    public String getClsid() {
        return clsid;
    }

    public void setClsid(String clsid) {
        this.clsid = clsid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getItemPrefixName() {
        return itemPrefixName;
    }

    public void setItemPrefixName(String itemPrefixName) {
        this.itemPrefixName = itemPrefixName;
    }

    public Double getInterval() {
        return interval;
    }

    public void setInterval(Double interval) {
        this.interval = interval;
    }

    public String getProgid() {
        return progid;
    }

    public void setProgid(String progid) {
        this.progid = progid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Fills only this instance's null fields from target, and values already set win, so call it
     * on the higher-priority object with the fallback as argument. For example, host "a" against
     * target host "b" stays "a", while a null interval against 2.0 becomes 2.0. A null target
     * leaves everything unchanged, and null fields in target leave the matching fields null.
     */
    public void merge(Settings target) {
        if (target == null) {
            return;
        }
        if (clsid == null) {
            clsid = target.getClsid();
        }
        if (password == null) {
            password = target.getPassword();
        }
        if (domain == null) {
            domain = target.getDomain();
        }
        if (host == null) {
            host = target.getHost();
        }
        if (itemPrefixName == null) {
            itemPrefixName = target.getItemPrefixName();
        }
        if (interval == null) {
            interval = target.getInterval();
        }
        if (progid == null) {
            progid = target.getProgid();
        }
        if (user == null) {
            user = target.getUser();
        }
        if (network == null) {
            // The same Network reference as target's is assigned, so both objects then share it.
            network = target.getNetwork();
        }
    }

    @Override
    public String toString() {
        // A non-null password prints as asterisks and a null one prints as 'null' inside the
        // quotes, so the output shows whether a password is set without revealing it.
        return "Settings{" +
                ("clsid='" + clsid + '\'') +
                (", password='" + (password == null ? null : "******") + '\'') +
                (", domain='" + domain + '\'') +
                (", host='" + host + '\'') +
                (", itemPrefixName='" + itemPrefixName + '\'') +
                (", interval=" + interval) +
                (", progid='" + progid + '\'') +
                (", user='" + user + '\'') +
                (", network=" + network) +
                "}";
    }
}
