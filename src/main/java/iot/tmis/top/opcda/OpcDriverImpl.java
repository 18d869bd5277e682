/*
 * Connects the platform's driver interface to OPC DA servers. start turns the models into devices,
 * opens one OpcClient per distinct host and starts each device's reads through
 * DeviceService.readRun. A daemon timer then reconnects hosts that are missing from the client
 * map. The static client map, device list and interrupted-host set are shared with the read loops:
 * a failed read removes its host's client and marks the host interrupted, and the timer then
 * reconnects that host and restarts its devices. reload is stop followed by start.
 */
package iot.tmis.top.opcda;

import cn.airiot.sdk.App;
import cn.airiot.sdk.DriverInf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import iot.tmis.top.opcda.models.Command;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Model;
import iot.tmis.top.opcda.models.Settings;
import iot.tmis.top.opcda.services.DeviceService;
import iot.tmis.top.opcda.services.ModelService;
import iot.tmis.top.opcda.services.OpcClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcDriverImpl implements DriverInf {
    private static final Logger logger = LoggerFactory.getLogger(OpcDriverImpl.class);
    /**
     * Keyed by host. A host present here counts as connected, so establishConnections skips it;
     * read loops remove the entry when a read fails.
     */
    private static Map<String, OpcClient> opcClientMap = new HashMap<>();
    private static List<Device> deviceList = new ArrayList<>();
    /**
     * Hosts whose reads stopped, either because readRun threw during start or because a read loop
     * failed; a host leaves this set once it reconnects and its devices restart.
     */
    private static Set<String> interruptHost = new HashSet<>();
    /**
     * Shared by every Server opened through ConnService and by writeRun. stop shuts it down, so
     * start replaces it after a reload.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static Timer timer;

    public static Map<String, OpcClient> getOpcClientMap() {
        return opcClientMap;
    }

    public static List<Device> getDeviceList() {
        return deviceList;
    }

    @Override
    public void start(App app, List<?> models) throws Exception {
        logger.info("start  ...");
        // Round-trips the untyped models through JSON to bind them to Model. An empty device list
        // aborts start before any connection is made.
        List<Model> modelLists = JSON.parseArray(JSON.toJSONString(models), Model.class);
        deviceList = ModelService.models2devices(modelLists);
        logger.info("资产数量:" + deviceList.size());
        if (deviceList.isEmpty()) {
            throw new Exception("资产列表为空");
        }
        // One Settings per host: the first device seen for a host decides how that host is
        // connected.
        Map<String, Settings> hostSettingsMap = new HashMap<>();
        deviceList.forEach(device -> {
            String key = device.getDeviceConfig().getSettings().getHost();
            if (!hostSettingsMap.containsKey(key)) {
                hostSettingsMap.put(device.getDeviceConfig().getSettings().getHost(), device.getDeviceConfig().getSettings());
            }
        });
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        // Connections are opened before any readRun, so reads find their client in opcClientMap.
        // If readRun throws, the device's host is marked interrupted and the timer restarts it.
        establishConnections(app, hostSettingsMap);

        deviceList.forEach(device -> {
            try {
                DeviceService.readRun(app, device, opcClientMap,interruptHost);
            } catch (Exception e) {
                String host = device.getDeviceConfig().getSettings().getHost();
                interruptHost.add(host);
            }
        });
        // Daemon timer that first runs immediately and then every 30000 ms (30 s).
        timer = new Timer("timer", true);
        timer.schedule(new TimerTask() {
            public void run() {
                logger.info("连接检测");
                establishConnections(app, hostSettingsMap);
            }
        }, 0, 30000);
    }

    /**
     * For each host without a client, connects a new OpcClient; on failure the host stays absent
     * and is retried on the next call. After a successful connect, each device on that host whose
     * host is in interruptHost gets readRun again, and the host is then removed from the set.
     */
    private void establishConnections(App app, Map<String, Settings> hostSettingsMap) {
        for (Map.Entry<String, Settings> entry : hostSettingsMap.entrySet()) {
            String host = entry.getKey();
            Settings settings = entry.getValue();
            if (opcClientMap.containsKey(host)) {
               continue;
            }
            OpcClient opcClient = new OpcClient();
            try {
                opcClient.connectServer(settings, executor);
            } catch (Exception e) {
               logger.error("服务器连接失败"+e.getMessage());
                continue;
            }
            opcClientMap.put(host, opcClient);
            logger.info(host+"初始化连接成功");
            // Iterates a copy because the loop removes entries. Example: devices d1 and d2 on host
            // A both restart, since removing A after d1 leaves A in the copy.
            for (String hostJudge : new ArrayList<>(interruptHost)) {
                deviceList.forEach(device -> {
                    String hostDev = device.getDeviceConfig().getSettings().getHost();
                    if (hostJudge.equals(hostDev) && host.equals(hostDev)) {
                        logger.info(device.getUid()+"设备重新开始读取");
                        try {
                            DeviceService.readRun(app, device, opcClientMap, interruptHost);
                        } catch (Exception e) {
                            logger.info(device.getUid()+e.getMessage());
                        }
                        interruptHost.remove(hostDev);
                    }
                });
            }
        }
    }

    @Override
    public void reload(App dg, List<?> models) throws Exception {
        logger.info(" reload ..");
        stop(dg);
        start(dg, models);
        logger.info(" reload ..");
    }

    @Override
    public Object debug(App app, Object config) {
        return null;
    }

    @Override
    public String schema(App app) throws Exception {
        return null;
    }

    @Override
    public void stop(App app) {
        opcClientMap.forEach((k,v)->{
            v.disconnectServer();
        });
        opcClientMap.clear();
        deviceList.clear();
        interruptHost.clear();
        if (timer != null) {
            timer.cancel();
        }
        executor.shutdown();
    }

    @Override
    public void run(App app, String devID, Object cmd) {
       logger.info("进入执行指令");
        Command command = JSON.parseObject(JSON.toJSONString(cmd), Command.class, Feature.AutoCloseSource);
        logger.info("收到指令:"+command+",设备id:"+devID);
        Device device = new Device();
        logger.info("设备长度:"+deviceList.size());
        try {
            for (Device dev : deviceList) {
                if (devID.equals(dev.getId())) {
                    dev = JSON.parseObject(JSON.toJSONString(dev), Device.class);
                    for (int j = 0; j < dev.getDeviceConfig().getCommands().size(); j++) {
                        if (dev.getDeviceConfig().getCommands().get(j).getName().equals(command.getName())) {
                            for (int k = 0; k < dev.getDeviceConfig().getCommands().get(j).getOps().size(); k++) {

                                if (null == dev.getDeviceConfig().getCommands().get(j).getOps().get(k).getValue() || "".equals(dev.getDeviceConfig().getCommands().get(j).getOps().get(k).getValue())) {
                                    dev.getDeviceConfig().getCommands().get(j).getOps().get(k).setValue(dev.getDeviceConfig().getSettings().getModelValue());
                                }

                                if (null != dev.getDeviceConfig().getCommands().get(j).getOps().get(k).getParam() && !"".equals(dev.getDeviceConfig().getCommands().get(j).getOps().get(k).getParam())) {
                                    if (command.getParams().containsKey(dev.getDeviceConfig().getCommands().get(j).getOps().get(k).getParam())) {
                                        dev.getDeviceConfig().getCommands().get(j).getOps().get(k).setValue(command.getParams().get(dev.getDeviceConfig().getCommands().get(j).getOps().get(k).getParam()));
                                    }
                                }

                            }

                        }
                    }
                    device = dev;
                    break;
                }
            }
        }catch (Exception e){
        logger.info("设备指令初始化失败:"+e);
        }
        try {
            DeviceService.writeRun(app, device, executor,opcClientMap, command.getName());
        } catch (Exception e) {
            // Write failures go to the platform log for this device instead of being thrown.
            app.LogMQError(devID, "写入命令异常:" + e.getMessage());
        }

    }

}
