/*
 * Polls OPC DA items for a fixed set of devices, each on its own interval, from one daemon thread.
 * Devices are registered with addDevice before start. start requires a callback, lets AccessBase
 * connect and create its group, then calls initialize to add each device's items to that group and
 * queue one DelayedTask per device. The run loop takes whichever task is due from the DelayQueue,
 * reads that device's items through readValues, hands the states to the callback and puts the task
 * back. The running flag ties start, stop, the loop and readValues together.
 */
package iot.tmis.top.driver.opcda.services;

import cn.airiot.sdk.driver.DriverConfig;

import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Tag;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jinterop.dcom.common.JIException;
import org.openscada.opc.lib.common.NotConnectedException;
import org.openscada.opc.lib.da.AccessBase;
import org.openscada.opc.lib.da.DuplicateGroupException;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSyncAccess extends AccessBase implements Runnable {
    /**
     * Shared by all instances only to give each polling thread a distinct name suffix.
     */
    private final static AtomicInteger COUNTER = new AtomicInteger(0);
    private final Logger log = LoggerFactory.getLogger(CustomSyncAccess.class);
    private final DelayQueue<DelayedTask> queue;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread runner;
    private DataCallback callback;
    /**
     * Keyed by device id, so adding a second device with the same id replaces the first.
     */
    private final Map<String, DriverConfig.Device<Config>> devices = new HashMap<>();
    /**
     * Item handles registered in the group for each device; readValues reads exactly these, and a
     * device with none gets no task.
     */
    private final Map<String, Item[]> deviceItems = new HashMap<>();

    /**
     * 构造器
     *
     */
    public CustomSyncAccess(final Server server, final int period) throws IllegalArgumentException, UnknownHostException, NotConnectedException, JIException, DuplicateGroupException {
        super(server, period);
        queue = new DelayQueue<>();
    }

    public void setCallback(DataCallback callback){
        this.callback = callback;
    }

    /**
     * 添加设备, 必须在 start 前添加
     * @param device 设备
     */
    public synchronized void addDevice(DriverConfig.Device<Config> device){
        // active is set by AccessBase once started; a device added after that would never be given
        // items or a task.
        if(active){
            throw new IllegalStateException("启动后无法添加设备, 必须在 start 之前添加设备");
        }
        devices.put(device.getId(), device);
    }

    /**
     * 启动
     * @throws JIException
     * @throws IllegalArgumentException
     * @throws UnknownHostException
     * @throws NotConnectedException
     * @throws DuplicateGroupException
     */
    @Override
    protected synchronized void start() throws JIException, IllegalArgumentException, UnknownHostException, NotConnectedException, DuplicateGroupException {
        // With no devices nothing starts: running stays false and no thread is created.
        if(devices.isEmpty()){
            return;
        }

        // Checked before running is flipped, so this failure leaves the instance startable once a
        // callback is set.
        if(callback == null){
            throw new IllegalArgumentException("未设置 callback");
        }

        if(!running.compareAndSet(false, true)){
            throw new IllegalStateException("不能重复启动");
        }
        super.start();
        // initialize needs the group that super.start creates, because every item is added to it.
        if(!isActive() || group == null || !group.isActive()){
            throw new IllegalStateException("连接服务器失败");
        }

        initialize();

        runner = new Thread(this, "OpcDa-SyncAccess-" + COUNTER.getAndIncrement());
        // Daemon, so a poller that was never stopped does not keep the JVM alive.
        runner.setDaemon(true);
        runner.start();
    }

    private synchronized void initialize(){
        // 按间隔分组同类型采集
        Map<Integer, List<DriverConfig.Device<Config>>> devicesGroupByInterval = devices.values().stream()
                .collect(Collectors.groupingBy(device -> device.getConfig().getSettings().getInterval().intValue(), TreeMap::new, Collectors.toList()));

        // 相同间隔的设备, 均分各自的延迟时间(间隔时间乘以 1000), 即平均一个设备一个延时, 防止在锁同一时间点进行数据采集
        int lastInterval = 0;
        for(Map.Entry<Integer, List<DriverConfig.Device<Config>>> entry : devicesGroupByInterval.entrySet()){
            // Example: intervals of 1 s with two devices and 5 s with four. The TreeMap visits 1
            // first: (1 - 0) * 1000 / 2 = 500, giving delays 0 and 500. It then visits 5: (5 - 1)
            // * 1000 / 4 = 1000, giving delays 0, 1000, 2000 and 3000.
            List<DriverConfig.Device<Config>> pDevices = entry.getValue();
            // 计算间隔的平均延时 = (当前间隔 - 上次间隔) * 1000 / 设备数(同间隔设备数)
            int interval = ((entry.getKey() - lastInterval) * 1000 / pDevices.size());
            lastInterval = entry.getKey();
            int baseDelay = 0;
            for(DriverConfig.Device<Config> device : pDevices){
                String deviceId = device.getId();
                List<Tag> tags = device.getConfig().getTags();
                List<Item> deviceItems = new ArrayList<>(tags.size());
                String prefix = device.getConfig().getSettings().getItemPrefixName();
                // OpcDaClient keys its fields with the same trimmed prefix, so item ids and field
                // keys must be built the same way in both places.
                prefix = prefix == null ? "" : prefix.trim();
                for(Tag tag : tags){
                    try {
                        deviceItems.add(group.addItem(prefix + tag.getItemid()));
                    } catch (Exception e){
                        // A failing tag is only skipped; the device's remaining tags are still
                        // added.
                        log.error("添加数据点: 添加数据点异常, device = {}, tag = {}, prefix = {}", deviceId, tag.getItemid(), prefix, e);
                    }
                }
                if(deviceItems.isEmpty()){
                    log.error("添加数据点: 该设备所有数据点全部添加失败, device = {}", deviceId);
                    // A device with no items gets no task and does not advance baseDelay, so the
                    // next device takes its slot.
                    continue;
                }
                this.deviceItems.put(deviceId, deviceItems.toArray(new Item[0]));
                // The first device of each interval passes 0 and so gets a random first delay;
                // later devices get fixed multiples of the spacing.
                DelayedTask task = new DelayedTask(device, baseDelay);
                queue.add(task);
                baseDelay += interval;
            }
        }
    }

    @Override
    protected synchronized void stop() throws JIException {
        if(!running.compareAndSet(true, false)){
            return;
        }
        log.info("OpcDaClient: 数据采集已停止");
        super.stop();
        if(runner != null){
            // Interrupting unblocks queue.take in run, which then ends through
            // InterruptedException.
            runner.interrupt();
        }
        runner = null;
        queue.clear();
    }

    @Override
    public synchronized void clear() {
        // Also drops the registered devices and their items, so the instance holds no devices
        // afterwards.
        super.clear();
        queue.clear();
        devices.clear();
        deviceItems.clear();
    }

    @Override
    public void run() {
        try {
            while (running.get()){
                // Blocks until the earliest nextTimeMs has passed; the order comes from
                // DelayedTask.compareTo.
                DelayedTask task = queue.take();
                // A false result drops the device for good: its task is not put back, so that
                // device is never polled again.
                if(!readValues(task)){
                    devices.remove(task.getDeviceId());
                    deviceItems.remove(task.getDeviceId());
                } else {
                    // The next read is due one period after this read finished, so the read time
                    // adds to every cycle.
                    task.reset();
                    queue.put(task);
                }
            }
        } catch (JIException e){
            log.error("采集数据: 数据采集异常", e);
            // A read error ends the loop and the thread; the server is disconnected instead of the
            // read being retried here.
            server.disconnect(); // 重连
        } catch (InterruptedException e){
            // Reached when stop interrupts the thread while it waits in take.
            log.info("数据采集: 任务被中断", e);
        }
    }

    private synchronized boolean readValues(DelayedTask task) throws JIException {
        // Also returns false after stop, and run then drops the device instead of putting its task
        // back.
        if(!active || group == null || !running.get()){
            return false;
        }
        String deviceId = task.getDeviceId();
        DriverConfig.Device<Config> device = devices.get(deviceId);
        if(device == null || !deviceItems.containsKey(deviceId)){
            log.warn("采集数据: 设备不存在, device = {}", deviceId);
            return false;
        }
        Map<Item, ItemState> result = group.read(false, deviceItems.get(deviceId));
        // The callback runs on the polling thread while this instance's lock is held, so a slow
        // callback delays every other device and blocks stop and clear.
        callback.onChange(device, result);
        return true;
    }


    // 定时任务, 需要在 group & active 激活后初始化值
    static class DelayedTask implements Delayed {
        public String getDeviceId() {
            return deviceId;
        }

        private final String deviceId;

        private final long period;
        private long nextTimeMs;

        /**
         * 初始化定时任务, 随机首次延时时间, 避免在同一时刻
         * @param baseDelayMs 基础的延时时间, 若为 0, 则随机延时; 若小于 0, 则不额外延时
         */
        public DelayedTask(DriverConfig.Device<Config> device, int baseDelayMs){
            this.deviceId = device.getId();
            // Interval in seconds times 1000; for example, an interval of 2 gives a period of 2000
            // ms.
            this.period = (long) (device.getConfig().getSettings().getInterval() * 1000);
            int delay = 0;
            if(baseDelayMs == 0){
                // With a period of 2000, the first delay falls anywhere from 0 to 1999 ms.
                delay = (int)(new Random().nextDouble() * period);
            } else if(baseDelayMs > 0){
                delay = baseDelayMs;
            }
            // The first read lands after the period plus the delay, so no device is read before
            // one full period has passed.
            reset(delay);
        }

        public void reset(){
            reset(0);
        }

        public void reset(int delayMs){
            this.nextTimeMs = System.currentTimeMillis() + period + delayMs;
        }

        @Override
        public long getDelay(TimeUnit unit){
            // Zero or negative once nextTimeMs has passed, and only then does the DelayQueue
            // release the task.
            return unit.convert(nextTimeMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(@NotNull Delayed o){
            // Assumes the queue holds only DelayedTask instances; the earlier nextTimeMs sorts
            // first.
            return Long.compare(nextTimeMs, ((DelayedTask)o).nextTimeMs);
        }
    }
}
