/*
 * Connects the platform's device configuration to OPC DA client connections, sends commands and
 * tag writes to them, and passes collected points on to the data sender. start stops a running
 * instance first, rebuilds the thread pool if it was shut down, and calls initialize. initialize
 * merges configs from instance to model to device, groups devices by connection key into clients,
 * and starts those clients. The three maps devices, clients and deviceClients are filled together
 * in initialize and cleared together in stop. Clients are given this object and report their
 * readings back through onCollect.
 */
package iot.tmis.top.driver.opcda.services;

import cn.airiot.sdk.driver.DriverApp;
import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.data.model.Field;
import cn.airiot.sdk.driver.data.model.Point;
import cn.airiot.sdk.driver.data.model.RunLog;
import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import com.google.gson.Gson;

import iot.tmis.top.driver.opcda.configuration.OpcdaDriverProperties;
import iot.tmis.top.driver.opcda.models.Command;
import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class OpcDaDriverImpl implements DriverApp<DriverConfig<Config>, Command, Tag>, DeviceDataCollector {

    private static final Logger log = LoggerFactory.getLogger(OpcDaDriverImpl.class);

    private final OpcdaDriverProperties properties;
    private final DataSender dataSender;

    /**
     * Device id to its merged device config; run, batchRun and writeTag read the item prefix from
     * here, and a missing entry means the device is unknown.
     */
    private final Map<String, DriverConfig.Device<Config>> devices = new HashMap<>();

    /**
     * Connection key to every client opened for that key; a key holds more than one client once
     * the tag threshold in initialize splits its devices.
     */
    private final Map<String, List<OpcDaClient>> clients = new HashMap<>();

    /**
     * Device id to the client that carries it; stop iterates these values, so a client shared by
     * several devices is stopped once per device.
     */
    private final Map<String, OpcDaClient> deviceClients = new HashMap<>();
    /**
     * Not final because start swaps in a new pool after stop has shut the old one down.
     */
    private ScheduledThreadPoolExecutor threadPool;

    private final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public Optional<DriverConfig.Device<Config>> getDevice(String deviceId) {
        return Optional.ofNullable(devices.get(deviceId));
    }

    /**
     * A pool size of zero or less falls back to the processor count, so core 0 on an 8-processor
     * host gives 8 core threads. The rpc.socketTimeout system property is set in milliseconds
     * here, before any client is created.
     */
    public OpcDaDriverImpl(OpcdaDriverProperties properties, DataSender dataSender) {
        this.properties = properties;
        this.dataSender = dataSender;
        OpcdaDriverProperties.Pool pool = properties.getPool();
        int processors = Runtime.getRuntime().availableProcessors();
        int core = pool.getCore() <= 0 ? processors : pool.getCore();
        int maxPoolSize = pool.getMaxSize() <= 0 ? processors : pool.getMaxSize();
        this.threadPool = createThreadPool(core, maxPoolSize);
        System.setProperty("rpc.socketTimeout", String.valueOf(properties.getConnectTimeout().toMillis()));
    }

    private ScheduledThreadPoolExecutor createThreadPool(int core, int maxPoolSize) {
        ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(core);
        threadPool.setMaximumPoolSize(maxPoolSize);
        threadPool.setKeepAliveTime(15, TimeUnit.MINUTES);
        // Idle core threads also exit after the 15-minute keep-alive, so an idle driver holds no
        // threads.
        threadPool.allowCoreThreadTimeOut(true);
        threadPool.setThreadFactory(new ThreadFactoryImpl());
        // CallerRunsPolicy runs a rejected task on the submitting thread, or drops it if the pool
        // is already shut down; the warning is logged first in both cases.
        threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                log.warn("警告: 提交任务到线程池失败, 由调用者执行. 如果频繁出现该警告, 可通过调大 opcda.pool.core 和 opcda.pool.maxSize 参数解决");
                super.rejectedExecution(r, e);
            }
        });
        return threadPool;
    }

    /**
     * Each device is attached to the open client for its connection key, and a new client is
     * opened once the previous one reaches tagsPerConnection. For example, with a threshold of 100
     * and three same-key devices of 60, 50 and 30 tags: the first opens client A (count 60), the
     * second joins A (110 ≥ 100, so A closes and the count resets to 0), and the third opens
     * client B (count 30). A client can therefore carry more tags than the threshold. Clients
     * start only after every device is attached.
     */
    private void initialize(DriverConfig<Config> driverConfig) {
        // Tag count of the client that is still open for each key.
        final Map<String, Integer> deviceTagCount = new HashMap<>();
        // Key to the client still accepting devices. It is local, so a restart never adds devices
        // to clients from an earlier run.
        final Map<String, OpcDaClient> tmpClients = new HashMap<>();
        Config instanceConfig = driverConfig.getConfig();
        if (log.isDebugEnabled()) {
            log.debug("驱动实例配置, instance = {}, config = {}", driverConfig.getId(), instanceConfig);
        }
        final int tagsPerConnection = properties.getTagsPerConnection();
        for (DriverConfig.Table<Config> model : driverConfig.getTables()) {
            if (CollectionUtils.isEmpty(model.getDevices())) {
                log.warn("该模型下没有设备, model = {}", model.getId());
                continue;
            }
            Config modelConfig = model.getConfig();
            // A model without its own config uses the instance config object itself; otherwise the
            // model config is merged with the instance config.
            if (modelConfig == null) {
                log.debug("模型没有配置信息, 使用驱动实例配置, model = {}, config = {}", model.getId(), instanceConfig);
                modelConfig = instanceConfig;
            } else {
                modelConfig.merge(instanceConfig);
                log.debug("合并后模型配置, model = {}, config = {}", model.getId(), modelConfig);
            }
            for (DriverConfig.Device<Config> device : model.getDevices()) {
                Config deviceConfig = device.getConfig();

                if (deviceConfig == null) {
                    log.debug("设备没有配置信息, 使用模型配置, device = {}, config = {}", device.getId(), modelConfig);
                    deviceConfig = modelConfig;
                    // The resolved config is stored back on the device, so run, batchRun and
                    // writeTag can read device.getConfig().getSettings().
                    device.setConfig(deviceConfig);
                } else {
                    deviceConfig.merge(modelConfig);
                    log.debug("合并后设备配置, device = {}, config = {}", device.getId(), deviceConfig);
                }
                // Devices with equal host, domain, progid and clsid share a client.
                String key = OpcUtils.getDeviceConfigUniqueKey(deviceConfig);
                OpcDaClient client = tmpClients.get(key);
                if (client == null) {
                    client = new OpcDaClient(deviceConfig.getSettings(), properties, threadPool, this);
                    // putIfAbsent keeps the clients already in the list when a second client is
                    // opened for the same key.
                    this.clients.putIfAbsent(key, new ArrayList<>());
                    this.clients.get(key).add(client);
                    tmpClients.put(key, client);
                }
                client.addDevice(device);
                this.devices.put(device.getId(), device);
                int count = deviceTagCount.getOrDefault(key, 0);
                count += deviceConfig.getTags().size();
                // once a connection carries enough tags, the next device of this key gets a new client
                if (count >= tagsPerConnection) {
                    tmpClients.remove(key);
                    deviceTagCount.put(key, 0);
                } else {
                    deviceTagCount.put(key, count);
                }
                deviceClients.put(device.getId(), client);
            }
        }

        // Every processed device puts an entry here, even with zero tags, so the map is empty only
        // when no table had any devices; in that case no client is started.
        if (deviceTagCount.isEmpty()) {
            log.info("所有设备均没有数据采集点");
            return;
        }

        for (List<OpcDaClient> clients : this.clients.values()) {
            for (OpcDaClient client : clients) {
                client.start();
            }
        }
    }

    @Override
    public void start(DriverConfig<Config> driverConfig) {
        if (log.isDebugEnabled()) {
            log.debug("启动驱动: config = {}", driverConfig);
        }
        if (running.get()) {
            log.info("启动驱动: 停止数据采集");
            stop();
        }
        // compareAndSet lets only one caller initialize when start is called concurrently.
        if (running.compareAndSet(false, true)) {
            log.info("启动驱动: 启动中");
            // stop shuts the pool down, so a restart builds a new one with the old sizes.
            if (threadPool.isShutdown()) {
                threadPool = createThreadPool(threadPool.getCorePoolSize(), threadPool.getMaximumPoolSize());
            }
            try {
                initialize(driverConfig);
                log.info("启动驱动: 已启动");
            } catch (Exception e) {
                log.error("启动驱动: 失败", e);
                // stop tears down clients that were already created and resets running before the
                // failure is rethrown unchecked.
                stop();
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void stop() {
        log.info("停止驱动: 停止中");

        log.info("停止驱动: 关闭数据采集任务");
        try {
            // A single try wraps the loop, so an exception from one client ends the loop; the
            // finally clears all maps either way.
            for (OpcDaClient client : deviceClients.values()) {
                client.stop();
            }
        } catch (Exception e) {
            log.error("停止驱动: 关闭数据采集任务失败", e);
        } finally {
            devices.clear();
            clients.clear();
            deviceClients.clear();
        }

        log.info("停止驱动: 关闭线程池");
        try {
            threadPool.shutdown();
            // Running tasks get up to 60 seconds to finish before shutdownNow interrupts them; an
            // interrupt during the wait also forces shutdownNow.
            if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            threadPool.shutdownNow();
        } finally {
            running.set(false);
        }
        log.info("停止驱动: 已停止");
    }

    @Override
    public Object run(Cmd<Command> cmd) {
        log.info("下发指令: {}", cmd);
        String deviceId = cmd.getDeviceId();
        Command command = cmd.getCommand();
        log.debug("下发指令: device={}, command={}", deviceId, command);
        DriverConfig.Device<Config> device = devices.get(deviceId);
        if (device == null) {
            dataSender.writeRunLog(
                    new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            return "设备不存在";
        }

        String itemPrefix = device.getConfig().getSettings()
                .getItemPrefixName();
        String prefix = itemPrefix == null ? "" : itemPrefix.trim();
        // With no params, each op keeps the value it was sent with. The values are set on the
        // original ops before addOpPrefix copies them.
        if (null != command.getParams()) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                }
            });
        }
        command.setOps(OpcUtils.addOpPrefix(command.getOps(), prefix));

        boolean success = true;
        String message = "指令执行成功";
        OpcDaClient client = deviceClients.get(deviceId);
        try {
            client.writeCommand(deviceId, command);
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("下发指令: 失败, device={}, command={}", deviceId, command, e);
        }
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(),
                                          success ? "OK" : "FAILURE",
                                          System.currentTimeMillis(),
                                          message));
        return message;
    }

    @Override
    public Object batchRun(BatchCmd<Command> cmd) {
        log.info("批量下发指令: {}", cmd);
        Gson gson = new Gson();
        log.debug("下发指令: devices={}, command={}", cmd.getDeviceIds(), cmd.getCommand());
        List<String> successfulDevices = new ArrayList<>();
        Map<String, String> failureDevices = new HashMap<>();
        for (String deviceId : cmd.getDeviceIds()) {
            DriverConfig.Device<Config> device = devices.get(deviceId);
            if (device == null) {
                failureDevices.put(deviceId, "设备不存在");
                continue;
            }
            // The command is deep-copied through a Gson round trip for each device. Param values
            // and prefixes are applied to command objects, and without the copy one device's
            // prefix would stack onto the next device's item ids.
            Command command = gson.fromJson(gson.toJson(cmd.getCommand()), Command.class);
            String itemPrefix = device.getConfig().getSettings()
                    .getItemPrefixName();
            String prefix = itemPrefix == null ? "" : itemPrefix.trim();
            if (null != command.getParams()) {
                command.getOps().forEach(op -> {
                    if (command.getParams().containsKey(op.getParam())) {
                        op.setValue(command.getParams().get(op.getParam()));
                    }
                });
            }
            command.setOps(OpcUtils.addOpPrefix(command.getOps(), prefix));

            OpcDaClient client = deviceClients.get(deviceId);
            try {
                client.writeCommand(deviceId, command);
                successfulDevices.add(deviceId);
            } catch (Exception e) {
                log.error("下发指令: 失败, Device[{}], {}", deviceId, command, e);
                failureDevices.put(deviceId, e.getMessage());
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("successDevices", successfulDevices);
        result.put("failureDevices", failureDevices);
        String message = gson.toJson(result);
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(),
                                          "OK",
                                          System.currentTimeMillis(),
                                          message));
        return message;
    }

    @Override
    public Object writeTag(Cmd<Tag> cmd) {
        log.info("writeTag: {}", cmd);
        String deviceId = cmd.getDeviceId();
        Tag tag = cmd.getCommand();
        log.debug("writeTag: device={}, tag={}", deviceId, tag);
        DriverConfig.Device<Config> device = devices.get(deviceId);
        if (device == null) {
            dataSender.writeRunLog(
                    new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            return "设备不存在";
        }
        String prefix = device.getConfig().getSettings().getItemPrefixName();
        if (StringUtils.hasText(prefix)) {
            tag.setItemid(prefix.trim() + tag.getItemid());
        }
        boolean success = true;
        String message = "指令执行成功";
        OpcDaClient client = deviceClients.get(deviceId);
        try {
            client.writeTag(deviceId, tag);
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("writeTag: 失败, device={}, tag={}", deviceId, tag, e);
        }
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(),
                                          success ? "OK" : "FAILURE",
                                          System.currentTimeMillis(),
                                          message));
        return message;
    }

    /**
     * 调试驱动
     *
     * @param config 调试配置项
     *
     * @return 返回结果
     */
    @Override
    public Debug debug(Debug config) {
        log.info("debug: {}", config);
        return null;
    }

    /**
     * 获取驱动配置项
     *
     * @return 返回 JSON 字符串, 驱动配置项
     */
    @Override
    public String schema() {
        try (InputStream is = getClass().getResourceAsStream("/schema.js")) {
            if (is == null) {
                throw new IOException("未找到驱动配置文件");
            }
            // available() is taken as the whole resource size and read in one call; a short read
            // is reported as incomplete rather than retried. An empty resource yields an empty
            // string.
            byte[] data = new byte[is.available()];
            int n = is.read(data);

            if (n != data.length) {
                log.error("读取驱动配置: 数据不完整, 期望长度: {}, 实际长度: {}, {}", data.length, n, new String(data, StandardCharsets.UTF_8));
                throw new IllegalStateException("读取驱动配置文件异常, 数据不完整");
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("读取驱动配置文件异常", e);
        }
    }

    @Override
    public void onCollect(Point point) {
        if (log.isDebugEnabled() && dataSender.isRunning()) {
            log.debug("上报数据: Device[{}], {}",
                      point.getId(),
                      point.getFields().stream().collect(Collectors.toMap(f -> f.getTag().getId(), Field::getValue)));
        }
        if (!dataSender.isRunning()) {
            log.warn("上报数据: device = {}, {}", point.getId(),
                     point.getFields().stream().collect(Collectors.toMap(f -> f.getTag().getId(), Field::getValue)));
            return;
        }
        try {
            dataSender.writePoint(point);
        } catch (Exception e) {
            log.error("上报数据异常: ", e);
        }
    }

}
