/*
 * Manages one OPC DA server connection for a group of devices. It connects, then subscribes each
 * device's tags through a SyncAccess that polls at that device's interval and stores converted
 * values in a shared map keyed by item id. It also schedules one ReadTask per device to push those
 * values out through the App. Call connect or connectWithTimeout before startSubscription. Writes
 * go through a shared group created on first use. cleanUp releases everything, and it also runs 5
 * s after the server reports a lost connection.
 */
package iot.tmis.top.opcda.services;

import cn.airiot.sdk.App;

import iot.tmis.top.opcda.OpcdaDriverImpl;
import iot.tmis.top.opcda.models.ClientSetting;
import iot.tmis.top.opcda.models.Command;
import iot.tmis.top.opcda.models.DaPoint;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Op;
import iot.tmis.top.opcda.models.Tag;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.AccessBase;
import org.openscada.opc.lib.da.DataCallback;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.ServerConnectionStateListener;
import org.openscada.opc.lib.da.SyncAccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaClientService implements ServerConnectionStateListener{

    private static final Logger log = LoggerFactory.getLogger(DaClientService.class);
    private ClientSetting settings;
    /**
     * Written by DataCallback threads and read by ReadTask on executor threads, which is why
     * startSubscription creates it as a ConcurrentHashMap.
     */
    private Map<String, Object> nodeValues; //每个点的实时值, nodeValues[itemId] = value
    /**
     * Set true only after a successful connect. ReadTask, startSubscription, cleanUp and the state
     * listener all check this flag.
     */
    private boolean connected= false;
    private App app;
    private Server server;
    private Group writeGroup;
    /**
     * An entry is added only for devices whose SyncAccess was created without an exception.
     */
    private List<AccessBase> accessBases; //每个device对应一个AccessBase

    public DaClientService(ClientSetting settings, App app) {
        this.settings = settings;
        this.app = app;
    }

    private Callable<Object> serverConnectCallable(){
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                server.connect();
                return 1;
            }
        };
    }

    /**
     * Builds connection information fresh through CIRepository, unlike connect(), which uses the
     * cached value. It runs server.connect() on the shared executor so the wait can be limited to
     * timeout seconds. If the call times out or fails, the exception comes out of future.get and
     * connected stays false.
     */
    public void connectWithTimeout(int timeout) throws InterruptedException, ExecutionException, TimeoutException, IllegalArgumentException, UnknownHostException, JIException {
        ConnectionInformation ci = CIRepository.buildCI(settings.getSettings());
        server = new Server(ci, OpcdaDriverImpl.executorService);
        Future<Object> future = OpcdaDriverImpl.executorService.submit(serverConnectCallable());
        try{
            future.get(timeout, TimeUnit.SECONDS);
        }finally {
            // After a timeout the connect task may still be running, so it is cancelled with
            // interruption and the cancel result is logged.
            if(!future.isDone()){
                log.info("key={}, future.cancel={}", settings.getSettings().connectionKey(), future.cancel(true));
            }
        }
        log.info("with timeout 连接成功");
        this.setConnected(true);
        // The listener is registered only after success, so a failed connect never schedules
        // cleanUp.
        server.addStateListener(this);
        log.info("{},与服务器连接成功", settings);
    }

    public void connect() throws Exception {
        server = new Server(settings.getCInformation(), OpcdaDriverImpl.executorService);
        server.connect();
        this.setConnected(true);
        log.info("{},与服务器连接成功", settings);
    }

    public void startSubscription(){
        if(!isConnected()){
            log.error("{},未连接,无法开始订阅", settings);
            return;
        }
        // A new map and list are created on every start, discarding values and access objects from
        // any earlier subscription.
        nodeValues = new ConcurrentHashMap<>();
        accessBases = new ArrayList<>();
        addItemAndCallback();
        startSubscriptionTask();
    }

    private void addItemAndCallback() {
        DataCallback callback = new DataCallback(){
            public void changed(Item item, ItemState itemState) {
                Object o = null;
                try{
                    // If a value fails conversion it is logged and skipped, and the map keeps that
                    // item's previous value.
                    o = TypeConvert.convertToNativeType(itemState.getValue());
                    nodeValues.put(item.getId(), o);
                }catch (Exception e){
                    log.info("Item={},数据值转化异常,msg={}", item.getId(), e.getMessage());
                }
            }
        };
        for(Device device: settings.getDevices()){
            log.info("id={}, 数据点数={}", device.getId(), device.getDeviceConfig ().getTags().size());
            try {
                // The poll period is the device interval in milliseconds from s2ms, e.g. 0.5 s
                // gives 500 ms.
                SyncAccess access = new SyncAccess(server, s2ms(device.getDeviceConfig().getSettings().getInterval()));
                for(Tag tag: device.getDeviceConfig().getTags()){
                    // Tags without an item id are skipped, and a failed addItem drops only that
                    // one tag while the rest of the device still subscribes.
                    if(tag.getItemId() == null || tag.getItemId().isEmpty()){
                        continue;
                    }
                    try {
                        access.addItem(tag.getItemId(), callback);
                    }catch (Exception e){
                        log.warn("id={},item={},添加Item失败", device.getId(), tag.getItemId());
                    }
                }
                accessBases.add(access);
            }catch (Exception e) {
                log.error("id={},订阅失败,msg={}", device.getId(), e.getMessage());
            }
        }
    }

    private void startSubscriptionTask(){
        if(accessBases.isEmpty()){
            log.error("没有订阅", settings);
            return;
        }
        for(int i = 0; i < accessBases.size(); i++){
            log.info("device-{},id={},开始读取", i+1, settings.getDevices().get(i).getId());
            // bind starts the polling that feeds the DataCallback.
            accessBases.get(i).bind();
        }

        //每个设备一个采集任务
        for(Device device: settings.getDevices()){
            // The first run comes after 5000 ms and then repeats every interval milliseconds. Each
            // run returns at once after the client is no longer connected.
            ReadTask task = new ReadTask(app, device, this);//开始采集任务，5秒后按interval周期执行
            OpcdaDriverImpl.executorService.scheduleAtFixedRate(task, 5000,
                    s2ms(device.getDeviceConfig().getSettings().getInterval()), TimeUnit.MILLISECONDS);

            log.info("id={},开始采集任务", device.getId());
        }
    }

    public void cleanUp(){
        // Acts only while connected, so a second call does nothing, e.g. one scheduled by the
        // state listener after an explicit cleanUp.
        if(isConnected()){
            log.info("key={}，断开连接", settings.getSettings().connectionKey());
            // The flag is cleared first so that ReadTask runs and the state listener stop acting
            // while teardown is in progress.
            this.setConnected(false);
            // Drops the cached ServerList so the next buildCI for this key creates a new one.
            CIRepository.removeServerList(settings.getSettings());
            for(int i = 0; i < accessBases.size(); i++){
                // Each unbind is tried on its own, so one failure neither leaves the others bound
                // nor skips server.disconnect.
                try {
                    accessBases.get(i).unbind();
                }catch (Exception e){
                    log.warn("accessBase-{},断开失败,msg={}", i, e.getMessage());
                }
            }
            accessBases.clear();
            accessBases = null;
            server.disconnect();
            if(nodeValues != null){
                nodeValues.clear();
                nodeValues = null;
            }
            writeGroup = null;
            server = null;
            app = null;
            // With settings, app and server nulled, this instance cannot reconnect; a new
            // DaClientService is needed.
            settings = null;
        }
    }

    /**
     * 生成写入组
     * @throws Exception
     */
    private void maybeSetPublicGroup() throws Exception {
        //共通的写入组
        if(writeGroup != null){
            return;
        }
        // Created once on the first write and shared by tag and command writes until cleanUp
        // clears it.
        writeGroup = server.addGroup("publicWrite");
    }

    /**
     * 指令写入
     * @param command
     */
    public void writeCommand(Command command) throws Exception{
        maybeSetPublicGroup();
        // Ops are written in order, and the first failure throws, so later ops are not written.
        for(Op op: command.getOps()){
           writeDaPoint(op, "指令写入");
        }
    }

    /**
     * 数据点单独写入
     * @param tag
     */
    public void writeTag(Tag tag) throws Exception{
        maybeSetPublicGroup();
        writeDaPoint(tag, "数据点写入");
    }
    public void writeDaPoint(DaPoint daPoint, String logHeader) throws Exception {
        // Requires writeGroup to exist; writeCommand and writeTag call maybeSetPublicGroup first.
        Item item = writeGroup.addItem(daPoint.getItemId());
        JIVariant value = daPoint.toJIVariant();
        try {
            // A write failure is wrapped with the log header and item id and keeps the cause.
            // Conversion errors from toJIVariant are thrown before this point and are not wrapped.
            item.write(value);
        }catch (Exception e) {
            log.warn("{}失败,item={},msg={}", logHeader, daPoint.getItemId(), e.getMessage());
            throw new Exception(logHeader + "失败,item=" + daPoint.getItemId(), e);
        }
        log.info("{}成功,item={}", logHeader, daPoint.getItemId());
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Map<String, Object> getNodeValues() {
        return nodeValues;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Converts seconds to milliseconds. Null, or a result below 1 ms, falls back to 5000. For
     * example, 2.5 gives 2500, 0.0004 gives 0 and so 5000, and -1 gives 5000.
     */
    public static int s2ms(Float interval){
        if(interval == null){
            return 5000; //5s
        }else{
            Float f = interval * 1000;
            return f.intValue() < 1?5000 : f.intValue(); //转化为ms
        }
    }

    @Override
    public void connectionStateChanged(boolean newState) {
        // Connect notifications are only logged.
        if(newState){
            log.info("ConnectionStateListener: 已连接");
            return;
        }
        // A disconnect reported after cleanUp has already cleared the flag is ignored.
        if(!isConnected()){
            log.info("ConnectionStateListener: 已断开连接");
            return;
        }
        log.info("ConnectionStateListener: server断开连接，客户端将在5s后断开连接");
        // cleanUp is deferred 5 s on the shared executor instead of running on the listener's
        // thread.
        OpcdaDriverImpl.executorService.schedule(new Runnable() {
            @Override
            public void run() {
                DaClientService.this.cleanUp();
            }
        }, 5, TimeUnit.SECONDS);
    }
}
