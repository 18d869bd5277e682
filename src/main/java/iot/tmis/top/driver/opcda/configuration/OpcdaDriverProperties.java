/*
 * Holds the driver settings that Spring Boot binds from keys under the "opcda" prefix: the connect
 * timeout, the retry interval after a failed connect, the sync or async choice, the tag limit per
 * connection and a nested pool size pair. Each field keeps its initializer value when no matching
 * key is set.
 */
package iot.tmis.top.driver.opcda.configuration;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "opcda")
public class OpcdaDriverProperties {
    /**
     * 连接OPC服务的超时时间, 默认15秒
     */
    private Duration connectTimeout = Duration.ofSeconds(15);

    /**
     * 当连接OPC服务失败时, 重试间隔，默认30秒
     */
    private Duration connectRetryInterval = Duration.ofSeconds(30);

    /**
     * false: 当采集点量超过临界值时采用sync方式
     * true: 当采集点量超过临界值时采用async方式
     */
    private boolean async = false;

    /**
     * 限制单个opc采纲内采集点个数, 其他的将会自动扩充至少一个opc采纲连接使用
     */
    private int tagsPerConnection = 500;

    /**
     * Bound from keys nested under "opcda.pool"; the default instance makes both sizes 1 when no
     * such keys are set.
     */
    private Pool pool = new Pool();

    public int getTagsPerConnection() {
        return tagsPerConnection;
    }

    /**
     * Taken as given, with no range check here.
     */
    public void setTagsPerConnection(int tagsPerConnection) {
        this.tagsPerConnection = tagsPerConnection;
    }

    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Duration getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public void setConnectRetryInterval(Duration connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public Pool getPool() {
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Core and maximum size, both defaulting to 1; nothing in this class checks how the two relate
     * or whether either is positive.
     */
    public static class Pool {
        private int core = 1;
        private int maxSize = 1;

        public int getCore() {
            return core;
        }

        public void setCore(int core) {
            this.core = core;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }
    }
}
