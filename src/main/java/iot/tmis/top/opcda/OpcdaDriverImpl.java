/*
 * Runs the OPC DA driver lifecycle. start parses the model JSON into devices, groups them into one
 * client setting per server, opens and subscribes a DaClientService for each, then schedules a
 * periodic check that rebuilds any missing or disconnected client. run and writeTag look up the
 * device by ID, find its client through the device's connection key, add the device's item prefix
 * and forward the write. sessionMap, executorService and deviceList are static and are replaced on
 * each start, so reload calls stop before start.
 */
package iot.tmis.top.opcda;

import cn.airiot.sdk.App;
import cn.airiot.sdk.DriverInf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import iot.tmis.top.opcda.models.ClientSetting;
import iot.tmis.top.opcda.models.Command;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Model;
import iot.tmis.top.opcda.models.Tag;
import iot.tmis.top.opcda.services.CIRepository;
import iot.tmis.top.opcda.services.DaClientService;
import iot.tmis.top.opcda.services.ModelService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.jinterop.dcom.common.JISystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * OPC DA Driver Impl.
 */
@Service
public class OpcdaDriverImpl implements DriverInf {
    private final static Logger log = LoggerFactory.getLogger(OpcdaDriverImpl.class);
    /**
     * Keyed like clientSettingsMap; findClientByDevID reads it with the device's connectionKey(),
     * so those keys must match for commands to find a client.
     */
    public static Map<String, DaClientService> sessionMap;
    public static ScheduledExecutorService executorService;
    /**
     * Replaced as a whole by each start; run, writeTag and findClientByDevID search it linearly by
     * device ID.
     */
    private static List<Device> deviceList = new ArrayList<>();
    public static List<Device> getDeviceList() {return deviceList;}
    /**
     * Generation counter for connection checks: each checkConn call bumps it, so only the newest
     * scheduled task does any work.
     */
    private final AtomicLong checkNumber = new AtomicLong(0);
    public Long  getCheckNumber(){return checkNumber.get();}
    /**
     * 连接超时时间(秒).
     */
    @Value("${client.connectionTimeout: 15}")
    private int connectionTimeout;

    /**
     * Builds one reconnect task and schedules it with a fixed delay, so the first check runs
     * checkInterval seconds after start and each later one starts checkInterval seconds after the
     * previous check finishes.
     */
    private void checkConn(App app) {
        checkNumber.getAndIncrement();
        Runnable task = new Runnable() {
            // Captured when the task is created; if checkConn has been called again since, number
            // is stale and run returns at once, e.g. a task holding 1 stops working once the
            // counter reaches 2.
            private final long number = checkNumber.get();

            @Override
            public void run() {
                if (number != checkNumber.get()) return;
                log.info("checkconn-{}检查连接:预期连接数{}", number,clientSettingsMap.size());
                int count = 0;
                for (String key : clientSettingsMap.keySet()) {
                    if (sessionMap.containsKey(key) && sessionMap.get(key).isConnected()) {
                        log.debug("key={},连接存在", key);
                        count += 1;
                    } else {
                        log.info("key={} not connected, creating new connection", key);
                        // The old client is cleaned up before being replaced; it stays in
                        // sessionMap until a new connection succeeds, so the next check sees it as
                        // disconnected again.
                        if (null != sessionMap.get(key)) {
                            sessionMap.get(key).cleanUp();
                        }
                        DaClientService daClientServiceNew = new DaClientService(clientSettingsMap.get(key), app);
                        try {
                            daClientServiceNew.connectWithTimeout(connectionTimeout);
                            daClientServiceNew.startSubscription();
                            // Stored only after both connect and subscription succeed, so
                            // sessionMap never holds a client that failed here.
                            sessionMap.put(key, daClientServiceNew);
                            count += 1;
                        } catch (TimeoutException to) {
                            log.warn("重连超时, key={}", key);
                            daClientServiceNew.cleanUp();
                        } catch (Exception e) {
                            log.error("重连失败, key={}, msg={}", key, e.getMessage());
                            daClientServiceNew.cleanUp();
                        }
                    }
                }
                log.info("检查连接:实际连接数{}",count);
            }
        };
        executorService.scheduleWithFixedDelay(task, checkInterval, checkInterval, TimeUnit.SECONDS);
    }

    /**
     * Returns the largest positive network timeout across all models, e.g. 5, 30 and 10 give 30;
     * if none is positive it uses connectionTimeout, or 15 when that is zero or negative.
     */
    private int globalTimeout(List<Model> models) {
        int modelsTimeout = 0;
        for (Model model : models) {
            int to = model.getDeviceConfig().getSettings().getNetwork().getTimeout();
            modelsTimeout = to > modelsTimeout ? to : modelsTimeout;
        }
        if (modelsTimeout > 0) {
            return modelsTimeout;
        }
        // After the first start connectionTimeout already holds the computed value, so on reload
        // this fallback uses that value rather than the configured one.
        return connectionTimeout <= 0 ? 15 : connectionTimeout;
    }

    private Map<String, ClientSetting> clientSettingsMap;

    /**
     * 检查间隔时间(秒)
     */
    @Value("${client.checkInterval: 60}")
    private int checkInterval;

    @Value("${client.autoRegisteration: false}")
    private boolean autoRegisteration;



    @Override
    public void start(App app, String models) throws Exception {
        log.info("start  ...");
        List<Model> modelLists = JSON.parseArray(models, Model.class);

        deviceList = ModelService.models2devices(modelLists);
        log.info("资产数量={}", deviceList.size());
        deviceList.forEach(device -> log.debug("资产={}", device));

        if (deviceList.isEmpty()) throw new Exception("资产列表为空");

        clientSettingsMap = ModelService.devices2ClientSettings(deviceList);
        log.info("服务器数量={}", clientSettingsMap.size());

        sessionMap = new ConcurrentHashMap<>();
        // Pool size grows by one thread per ten servers on top of five, e.g. 23 servers give 23/10
        // + 5 = 7 threads.
        executorService = Executors.newScheduledThreadPool(clientSettingsMap.size()/10 + 5);
        this.connectionTimeout = globalTimeout(modelLists);
        // Set in milliseconds, e.g. 30 seconds becomes "30000", before the loop below opens any
        // connection.
        System.setProperty("rpc.socketTimeout", Integer.toString(connectionTimeout * 1000));

        if (autoRegisteration) {
            log.info("启动AutoRegisteration");
            JISystem.setAutoRegisteration(true);
        }

        // A server that times out or fails here is left out of sessionMap; the scheduled check
        // retries it later, and until then findClientByDevID reports no connection for its
        // devices.
        for (Map.Entry<String, ClientSetting> entry : clientSettingsMap.entrySet()) {
            String key = entry.getKey();
            ClientSetting clientSetting = entry.getValue();

            DaClientService daClientService = new DaClientService(clientSetting, app);
            try {
                daClientService.connectWithTimeout(connectionTimeout);
                daClientService.startSubscription();
                sessionMap.put(key, daClientService);
            } catch (TimeoutException to) {
                log.warn("创建连接超时, key={}", key);
                daClientService.cleanUp();
            } catch (Exception e) {
                log.error("创建连接失败, key={}, msg={}", key, e.getMessage());
                daClientService.cleanUp();
            }
        }
        // Must run after sessionMap and executorService are created above, since the task reads
        // the one and is scheduled on the other.
        checkConn(app);
    }

    @Override
    public void reload(App dg, String models) throws Exception {
        log.info(" reload ..");
        // Order matters: stop closes the old clients and executor, the repository is refreshed,
        // then start rebuilds every piece of static state from the new models.
        stop(dg);
        CIRepository.refresh();
        start(dg, models);
        log.info(" reload finished..");
    }

    @Override
    public Object debug(App dg, Object config) {
        return null;
    }

    @Override
    public String schema(App dg) throws Exception {
        // unsupported
        return null;
    }

    @Override
    public void stop(App app) {
        if (sessionMap != null) {
            sessionMap.forEach((k, v) -> {
                log.warn("key={},客户端断开", k);
                v.cleanUp();
            });
            sessionMap.clear();
        }
        // shutdown lets a check already running finish but stops further scheduled runs; start
        // creates a new executor afterwards.
        if (executorService != null) executorService.shutdown();
    }

    @Override
    public void run(App app, String devID, Object cmd) throws Exception {
        log.debug("接收到指令, id={}, body={}", devID, cmd);
        // The command object is serialized to JSON and parsed back to turn it into a Command.
        Command command = JSON.parseObject(
                JSON.toJSONString(cmd), Command.class, Feature.AutoCloseSource);
        DaClientService clientService;
        try {
            clientService = findClientByDevID(devID);
        } catch (Exception e) {
            log.error("id={},发送指令失败:{}", devID, e.getMessage());
            throw new Exception("发送指令失败:" + e.getMessage());
        }

        // findClientByDevID has already thrown if the device is absent, so get() finds it here.
        Object modelValue = deviceList.stream().filter(d -> d.getId().equals(devID)).findFirst().get()
                .getDeviceConfig().getSettings().getModelValue();
        // Each op takes its value from params when its param name is present, otherwise the
        // device's modelValue if that is non-null; when params is null, ops keep the values they
        // came with.
        if (null != command.getParams()) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                } else if (null != modelValue) {
                    op.setValue(modelValue);
                }
            });
        }
        String prefix = deviceList.stream().filter(d -> d.getId().equals(devID)).findFirst().get()
                .getDeviceConfig().getSettings().getItemPrefixName();
        // The prefix is applied after values are filled in, so only item names change, not the
        // values.
        command.setOps(ModelService.addOpPrefix(command.getOps(), prefix));
        try {
            clientService.writeCommand(command);
        } catch (Exception e) {
            log.error("id={},发送指令失败:{}", devID, e.getMessage());
            app.LogMQError(devID, "发送指令失败:" + e.getMessage());
            throw new Exception("写入数据点失败:" + e.getMessage());
        }

    }

    @Override
    public void writeTag(App app, String devID, Object cmd) throws Exception {
        log.debug("接收到写入数据点指令, id={}, body={}", devID, cmd);
        Tag tag2Write = JSON.parseObject(JSON.toJSONString(cmd), Tag.class);
        DaClientService clientService;
        try {
            clientService = findClientByDevID(devID);
        } catch (Exception e) {
            log.error("id={},写入数据点失败:{}", devID, e.getMessage());
            throw new Exception("写入数据点失败:" + e.getMessage());
        }

        // 支持对某一个具体设备，进行不同点的统一增减
        // 具体实现方式为在设备参数中设置一个itemPrefixName参数值
        // 如在主数据中，该值设置为DB1.
        // 当要写入的数据点为DB2.DBX1.0，则写入实际执行为DB1.DB2.DBX1.0
        String prefix = deviceList.stream().filter(d -> d.getId().equals(devID)).findFirst().get()
                .getDeviceConfig().getSettings().getItemPrefixName();
        // Only a non-blank prefix is used, and it is trimmed first, so " DB1. " becomes "DB1."
        // before being joined to the item ID.
        if (!StringUtils.isEmpty(prefix) && !prefix.trim().isEmpty()) {
            tag2Write.setItemId(prefix.trim()+tag2Write.getItemId());
        }


        try {
            clientService.writeTag(tag2Write);
        } catch (Exception e) {
            log.error("id={},写入数据点失败:{}", devID, e.getMessage());
            app.LogMQError(devID, "写入数据点失败:" + e.getMessage());
            throw new Exception("写入数据点失败:" + e.getMessage());
        }

    }


    /**
     * Fails with "无相应设备" when no device has this ID, and with "未找到连接" when the device's server has
     * no client in sessionMap, for example after a failed connect.
     */
    private DaClientService findClientByDevID(String devID) throws Exception {
        Device device = deviceList.stream().filter(d -> d.getId().equals(devID)).findFirst().
                orElseThrow(() -> new Exception("无相应设备:"+ devID));
        DaClientService clientService = Optional.ofNullable(sessionMap.get(device.getDeviceConfig().getSettings().connectionKey()))
                .orElseThrow(() -> new Exception("未找到连接:" + devID));
        return clientService;
    }
}
