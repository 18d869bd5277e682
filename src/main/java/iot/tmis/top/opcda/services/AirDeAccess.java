/*
 * Polls one device on its own daemon thread. Each period it reads all added items from the group,
 * matches each item id to a tag of the device, and sends the values as one Point to the platform.
 * When a read fails, it removes the host's client from the shared map, marks the host interrupted
 * and disconnects the server, so the driver's timer can reconnect the host and restart reads.
 */
package iot.tmis.top.opcda.services;

import cn.airiot.sdk.App;
import cn.airiot.sdk.Field;
import cn.airiot.sdk.Point;

import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Tag;
import iot.tmis.top.opcda.utils.TypeConvert;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jinterop.dcom.common.JIException;
import org.openscada.opc.lib.common.NotConnectedException;
import org.openscada.opc.lib.da.AccessBase;
import org.openscada.opc.lib.da.DuplicateGroupException;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirDeAccess extends AccessBase implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(AirDeAccess.class);

    private Thread runner = null;

    private Throwable lastError = null;


    App dg;
    Device device;
    Map<String, OpcClient> opcClientMap;
    Set<String> interruptHost;

    public AirDeAccess(App dg, Device device, Server server, Map<String, OpcClient> opcClientMap,Set<String> interruptHost) throws IllegalArgumentException, UnknownHostException, NotConnectedException, JIException, DuplicateGroupException {
        // Period is the interval in seconds times 1000, cast to int; an interval of 0.5 gives 500
        // ms.
        super(server, (int) (device.getDeviceConfig().getSettings().getInterval()*1000));
        this.dg = dg;
        this.device = device;
        this.opcClientMap = opcClientMap;
        this.interruptHost= interruptHost;
    }

    @Override
    public void run() {
        // Runs until isActive turns false; an interrupt only shortens the sleep, and a failed read
        // is retried after it.
        while (isActive()) {
            try {
                runOnce();
                if (this.lastError != null) {
                    this.lastError = null;
                    handleError(null);
                }
            } catch (Throwable e) {
                logger.error("Sync read failed", e);
                logger.error(device.getUid()+"设备连接中断"+e.getMessage());
                // The client entry is dropped so establishConnections sees the host as missing and
                // reconnects it.
                opcClientMap.remove(device.getDeviceConfig().getSettings().getHost());
                String host = device.getDeviceConfig().getSettings().getHost();
                interruptHost.add(host);
                handleError(e);
                server.disconnect();

            }
            try {
                Thread.sleep(getPeriod());
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    protected void runOnce() throws JIException {
        // Skips the read while the access is inactive or has no group yet.
        if (!isActive() || this.group == null) {
            return;

        }
        Map<Item, ItemState> result;
        // Snapshots the items under the same lock that guards the item map, so the item set can't
        // change mid-read. Passing false reads values from the server cache, not the device.
        synchronized (this) {

            Item[] items = this.items.keySet().toArray(new Item[this.items.size()]);
            result = this.group.read(false, items);

        }
        readMsgHandler(result);
    }

    @Override
    protected synchronized void start() throws JIException, IllegalArgumentException, UnknownHostException, NotConnectedException, DuplicateGroupException {
        super.start();
        // A daemon thread, so it does not keep the JVM alive.
        this.runner = new Thread(this, "UtgardSyncReader");
        this.runner.setDaemon(true);
        this.runner.start();
    }

    @Override
    protected synchronized void stop() throws JIException {
        super.stop();
        this.runner = null;
        // A restarted access must add its items again.
        this.items.clear();
    }

    /**
     * Skips values that fail conversion and items with no matching tag. The remaining fields are
     * sent as one Point stamped with the current time. A failed WritePoints is logged to the
     * platform and skips the success logs.
     */
    private void readMsgHandler(Map<Item, ItemState> result) {
        List<Field> fields = new ArrayList<>();
        Point point = new Point();
        for (Map.Entry<Item, ItemState> entry : result.entrySet()) {

            String itemId = entry.getKey().getId();
            Object o = null;
            try {
                o = TypeConvert.convertToNativeType(entry.getValue().getValue());
            } catch (Exception e) {
                System.out.println("数据点"+itemId+"值转化异常:"+e.getMessage());
                continue;
            }
           Optional<Tag> t = device.getDeviceConfig().getTags().stream().filter(tag -> itemId.equals(tag.getItemId())).findFirst();
            if (!t.isPresent()) {
                dg.LogMQError(device.getUid(), "根据配置点未找到对应数据点id" + itemId);
                System.out.println(device.getUid()+"根据配置点未找到对应数据点id" + itemId);
                continue;
            }

            Field field = new Field(t.get(), o);
            fields.add(field);
        }

        try {
            point.setUid(device.getUid());
            point.setModelId(device.getDeviceConfig().getSettings().getModel());
            point.setNodeId(device.getId());
            point.setFields(fields);
            point.setTime(System.currentTimeMillis());
            dg.WritePoints(point);
        } catch (Exception e) {
            dg.LogMQError(device.getUid(), "读取并发送消息队列失败:" + point.toString() + e.getMessage());
            return;
        }
        dg.LogMQInfo(device.getUid(),"读取并发送消息队列成功:"+point.toString());
        logger.info("统一读取并发送消息队列成功:"+point.toString());

    }
}
