/*
 * Keeps one OPC DA server connection for a list of devices and turns polled item values into Point
 * reports. start launches a background thread that retries the connection until it succeeds and
 * then registers this client as the server's state listener. When connectionStateChanged reports a
 * connection, subscribe builds a fresh CustomSyncAccess and a per-device map from item id to
 * Field. Each poll arrives in onChange, which updates those fields and passes a Point to the
 * collector, while a disconnect report starts connect again. Devices must be added before start,
 * and writes go through a separate group on the same server.
 */
package iot.tmis.top.driver.opcda.services;

import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.model.Field;
import cn.airiot.sdk.driver.data.model.Point;

import iot.tmis.top.driver.opcda.configuration.OpcdaDriverProperties;
import iot.tmis.top.driver.opcda.models.Command;
import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Op;
import iot.tmis.top.driver.opcda.models.Settings;
import iot.tmis.top.driver.opcda.models.Tag;

import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.AlreadyConnectedException;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.common.NotConnectedException;
import org.openscada.opc.lib.da.DuplicateGroupException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.ServerConnectionStateListener;
import org.openscada.opc.lib.da.UnknownGroupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcDaClient implements ServerConnectionStateListener, DataCallback {
    private final Logger log = LoggerFactory.getLogger(OpcDaClient.class);
    private final Settings settings;
    private final List<DriverConfig.Device<Config>> devices = new ArrayList<>();
    private final DeviceDataCollector collector;
    private final ScheduledThreadPoolExecutor threadPool;
    /**
     * Maps each device id to its fields, keyed by prefixed item id. The same Field objects are
     * updated on every poll and are kept across reconnects, because subscribe only overwrites
     * entries.
     */
    private final Map<String, Map<String, Field>> deviceFields = new HashMap<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True while a connect thread is working, so a second connect request is ignored and isRunning
     * reports false.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final int connectRetryIntervalMs;
    private Server server;
    private CustomSyncAccess accessBase;

    public OpcDaClient(Settings settings, OpcdaDriverProperties properties, final ScheduledThreadPoolExecutor threadPool, final DeviceDataCollector collector) {
        this.settings = settings;
        long retryInterval = properties.getConnectRetryInterval().toMillis();
        // A zero or negative configured interval falls back to 10000 ms.
        this.connectRetryIntervalMs = retryInterval <= 0 ? 10 * 1000 : (int) retryInterval;
        this.threadPool = threadPool;
        this.collector = collector;
    }

    public void addDevice(DriverConfig.Device<Config> device){
        // Only subscribe reads this list, so it must be complete before start.
        if(running.get()){
            throw new IllegalStateException("启动后不能添加设备");
        }
        devices.add(device);
    }

    public synchronized void start(){
        // A second start is a no-op rather than an error.
        if(!running.compareAndSet(false, true)){
            return;
        }
        log.info("OpcDaClient: 启动中");
        connect();
    }

    public synchronized void stop(){
        // running is set to false even when server is null, which makes a pending connect thread
        // leave its retry loop.
        if(!running.compareAndSet(true, false) || server == null){
            return;
        }
        log.info("OpcDaClient: 停止中");
        if(accessBase != null){ // 未连接成功时尚未订阅
            try {
                accessBase.unbind();
            } catch (JIException e) {
                log.error("OpcDaClient: 解绑设备 items 异常", e);
            } finally {
                // Runs even if unbind fails, so the access object is always released.
                accessBase.clear();
                accessBase = null;
            }
        }

        try {
            server.disconnect();
        } finally {
            server = null;
        }
    }

    public boolean isRunning(){
        // False during a reconnect, which makes getOrCreateGroup refuse writes at that time.
        return server != null && running.get() && !connecting.get();
    }

    @Override
    public void connectionStateChanged(boolean connected) {
        // Any state report ends the connecting phase, whether the server is connected or not.
        connecting.set(false);
        if(!running.get()){ // 服务关闭中, 不重连
            return;
        }
        if (connected) {
            log.info("OpcDaClient: 已连接");
            subscribe();
            return;
        }
        log.info("设备管理: 连接断开, 重新连接");
        // A lost connection starts a new connect thread as long as the client is still running.
        connect();
    }

    private void connect(){
        // Only one connect thread at a time; overlapping disconnect reports collapse into one
        // attempt.
        if(!connecting.compareAndSet(false, true)){
            return;
        }
        if(server != null){
            // The listener is removed first so that the disconnect below does not report back into
            // connectionStateChanged and start another connect.
            server.removeStateListener(this);
            server.disconnect();
        }

        Thread connectTask = new Thread(this::connectTask);
        connectTask.setName("OpcDaClient-connectTask");
        connectTask.setDaemon(true);
        connectTask.start();
    }

    private void connectTask(){
        int retryTimes = 1;

        // 生成间隔 0-5 秒的随机延时, 防止每次启动后, 集中大面积连接服务器
        try {
            // For example, a random draw of 0.3 gives a 1500 ms wait before the first attempt.
            TimeUnit.MILLISECONDS.sleep((int)(new Random().nextDouble() * (5 * 1000)));
        } catch (InterruptedException e) {
            return;
        }

        while (running.get()) {
            log.info("OpcDaClient: 第 {} 次连接服务器", retryTimes);
            try {
                ConnectionInformation conn = OpcUtils.createConnectionInfo(settings);
                // A new Server is built for every attempt, each sharing the executor passed in.
                server = new Server(conn, threadPool);
                server.connect();
                // The listener is registered only after connect succeeds; from then on state
                // changes drive subscribe and reconnects.
                server.addStateListener(this);
                connecting.set(false);
                return;
            } catch (AlreadyConnectedException e){
                // This path does not sleep, so the next attempt follows at once.
                log.info("OpcDaClient: 连接已存在");
            } catch (UnknownHostException e){
                // An unknown host is not retried: both flags are reset and the exception ends the
                // connect thread.
                connecting.set(false);
                running.set(false);
                throw new IllegalStateException("连接失败, 未知的目标服务器", e);
            } catch (Exception e) {
                log.error("OpcDaClient: 第 {} 次连接失败, 下次重试时间[{}]",
                        retryTimes,
                        LocalDateTime.now().plus(connectRetryIntervalMs, ChronoUnit.MILLIS),
                        e);
                try {
                    // With the default interval, attempts 1, 2 and 3 start about 10 s apart, plus
                    // the time each attempt takes.
                    TimeUnit.MILLISECONDS.sleep(connectRetryIntervalMs);
                    retryTimes++;
                } catch (InterruptedException ex) {
                    log.info("OpcDaClient: 重连任务被中断");
                    return;
                }
            }
        }
    }

    private void subscribe(){
        // After a reconnect the old access is unbound and cleared before a new one is built for
        // the new session.
        if(accessBase != null){
            // 清除之前的数据点信息
            try {
                accessBase.unbind();
            } catch (JIException e) {
                log.error("OpcDaClient: 连接成功, 清除之前数据点信息异常", e);
            }
            accessBase.clear();
            // 重新初始化
            accessBase = null;
        }

        try {
            // 1000 is the AccessBase period; each device's own polling interval comes from its
            // settings through DelayedTask.
            accessBase = new CustomSyncAccess(server, 1000);
        } catch (UnknownHostException | NotConnectedException | JIException | DuplicateGroupException e){
            log.error("OpcDaClient:", e);
            return;
        }

        int hasTagDeviceCount = 0;
        for(DriverConfig.Device<Config> device : devices){
            try{
                List<Tag> tags = device.getConfig().getTags();
                // Devices without tags are neither counted nor added to the access.
                if(tags.isEmpty()){
                    continue;
                }
                hasTagDeviceCount++;

                // 添加设备并初始化字段
                accessBase.addDevice(device);
                // Done after accessBase.addDevice, so a device rejected there gets no field map.
                deviceFields.put(device.getId(), new HashMap<>(tags.size()));
                Map<String, Field> fields = deviceFields.get(device.getId());
                String prefix = device.getConfig().getSettings().getItemPrefixName();
                prefix = prefix == null ? "" : prefix.trim();
                for(Tag tag : tags){
                    // Uses the same trimmed prefix as CustomSyncAccess.initialize, so Item.getId
                    // in onChange matches these keys.
                    fields.put(prefix + tag.getItemid(), new Field(tag, null));
                }
            } catch (Exception e){
                log.error("OpcDaClient: 添加数据点失败, device = {}", device.getId(), e);
            }
        }

        if(hasTagDeviceCount == 0){
            log.info("OpcDaClient: 所有设备都没有添加数据点");
            return;
        }

        if(deviceFields.isEmpty()){
            log.warn("OpcDaClient: 所有设备全部添加数据点失败");
            return;
        }

        // 数据回调
        accessBase.setCallback(this);

        // 绑定数据
        accessBase.bind();
        log.info("OpcDaClient: 数据点添加完成");
    }

    /**
     * 数据变化回调
     * @param device    设备
     * @param items     数据点
     */
    @Override
    public void onChange(DriverConfig.Device<Config> device, Map<Item, ItemState> items){
        final String deviceId = device.getId();
        final Map<String, Field> fields = deviceFields.get(deviceId);
        // Called on the polling thread of CustomSyncAccess, once for each read of a device.
        if(fields == null || fields.isEmpty()){
            log.warn("数据采集: 未找在设备下找到数据点, device = {}", deviceId);
            return;
        }

        try {
            // 将读取到的值转换后写入对应字段
            for(Map.Entry<Item, ItemState> entry : items.entrySet()){
                // An item id with no matching field throws here, and the catch below drops the
                // whole report for that read.
                String id = entry.getKey().getId();
                Object value = OpcUtils.convertToNativeType(entry.getValue().getValue());
                fields.get(id).setValue(value);
            }

            if(log.isDebugEnabled()){
                log.debug("数据采集: device = {}, values = {}", deviceId, fields.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getValue())));
            }

            Point point = new Point();
            point.setId(deviceId);
            // The list is new but holds the shared Field objects, which the next read of this
            // device overwrites.
            point.setFields(new ArrayList<>(fields.values()));
            // The timestamp is the local time of this callback, not the timestamps carried in
            // ItemState.
            point.setTime(System.currentTimeMillis());
            point.setFieldTypes(Collections.emptyMap());
            collector.onCollect(point);
        } catch (Exception e){
            log.error("上报数据: Device[{}], {}", deviceId, e);
        }
    }

    private Group getOrCreateGroup() throws Exception {
        if (!isRunning()) {
            throw new IllegalStateException("设备未连接或连接中断, 无法操作");
        } else {
            try {
                // All writes share one group named writeData, which is created on first use.
                return server.findGroup("writeData");
            } catch (UnknownGroupException e) {
                return server.addGroup("writeData");
            }
        }
    }

    public void writeCommand(String deviceId,Command command) throws Exception {
        Group group = this.getOrCreateGroup();
        // Ops are written in order; the first failure throws and skips the rest.
        for (Op op : command.getOps()) {
            this.writeDaPoint(deviceId, group, op.getItemid(), op.getValue());
        }
    }

    public void writeTag(String deviceId,Tag tag) throws Exception {
        Group group = this.getOrCreateGroup();
        this.writeDaPoint(deviceId,group, tag.getItemid(), tag.getTagValue());
    }

    public void writeDaPoint(String deviceId,Group group, String itemId, Object tagValue) throws Exception {
        // The item id is used as given, without the prefix applied when polling, and it is added
        // to the write group on every call.
        Item item = group.addItem(itemId);
        JIVariant value = OpcUtils.toJIVariant(tagValue);
        try {
            // The returned result code is only logged, never checked or thrown.
            Integer result = item.write(value);
            this.log.info("数据写入: itemid={}, value={}, 写入结果={}",itemId,tagValue,result);
        } catch (Exception e) {
            // This message is the only use of deviceId here.
            throw new Exception("数据写入失败, Device[" + deviceId + "], Item[" + itemId + "]", e);
        }
    }

}
