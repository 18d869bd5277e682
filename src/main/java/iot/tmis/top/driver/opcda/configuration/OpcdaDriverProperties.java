package iot.tmis.top.driver.opcda.configuration;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "opcda")
public class OpcdaDriverProperties {
    /**
     * \u8fde\u63a5OPC\u670d\u52a1\u7684\u8d85\u65f6\u65f6\u95f4, \u9ed8\u8ba415\u79d2
     */
    private Duration connectTimeout = Duration.ofSeconds(15);

    /**
     * \u5f53\u8fde\u63a5OPC\u670d\u52a1\u5931\u8d25\u65f6, \u91cd\u8bd5\u95f4\u9694\uff0c\u9ed8\u8ba430\u79d2
     */
    private Duration connectRetryInterval = Duration.ofSeconds(30);

    /**
     * false: \u5f53\u91c7\u96c6\u70b9\u91cf\u8d85\u8fc7\u4e34\u754c\u503c\u65f6\u91c7\u7528sync\u65b9\u5f0f
     * true: \u5f53\u91c7\u96c6\u70b9\u91cf\u8d85\u8fc7\u4e34\u754c\u503c\u65f6\u91c7\u7528async\u65b9\u5f0f
     */
    private boolean async = false;

    /**
     * \u9650\u5236\u5355\u4e2aopc\u91c7\u7eb2\u5185\u91c7\u96c6\u70b9\u4e2a\u6570, \u5176\u4ed6\u7684\u5c06\u4f1a\u81ea\u52a8\u6269\u5145\u81f3\u5c11\u4e00\u4e2aopc\u91c7\u7eb2\u8fde\u63a5\u4f7f\u7528
     */
    private int tagsPerConnection = 500;

    private Pool pool = new Pool();

    public int getTagsPerConnection() {
        return tagsPerConnection;
    }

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
