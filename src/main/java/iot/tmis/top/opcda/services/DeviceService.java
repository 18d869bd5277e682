/*
 * Runs reads and writes for one device through OPC clients kept in a shared map keyed by the
 * device's configured host. readRun collects each tag's item id and hands the whole batch to the
 * client's syncReadObject. writeRun finds commands with a given name and writes each of their ops
 * in turn. Neither method opens a connection: when the host has no map entry the failure is
 * logged, reported through the App and thrown.
 */
package iot.tmis.top.opcda.services;

import cn.airiot.sdk.App;

import iot.tmis.top.opcda.models.Command;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Op;
import iot.tmis.top.opcda.models.Tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    public static void readRun(App dg, Device device, Map<String, OpcClient> opcClientMap, Set<String> interruptHost) throws Exception {

        // An empty tag list is logged and reported but returns normally, unlike a missing
        // connection below, which throws.
        if (device.getDeviceConfig().getTags().isEmpty()) {
            logger.error(device.getUid() + "设备Tags为空");
            dg.LogMQError(device.getUid(), "设备Tags为空");
            return;
        }
        // Devices configured with the same host string share one client.
        if (opcClientMap.containsKey(device.getDeviceConfig().getSettings().getHost())) {
            OpcClient opcClient = opcClientMap.get(device.getDeviceConfig().getSettings().getHost());
            // Item ids keep tag order, and duplicate ids are passed on unchanged.
            ArrayList<String> itemIdList = new ArrayList<>();
            for (Tag tag : device.getDeviceConfig().getTags()) {
                itemIdList.add(tag.getItemId());
            }
            // The map and the interruptHost set are passed through so the read can act on the
            // shared client state.
            opcClient.syncReadObject(dg, itemIdList, device, opcClientMap,interruptHost);
        } else {
            logger.error(device.getUid() + "设备获取连接失败");
            dg.LogMQError(device.getUid(), "设备获取连接失败");
            throw new Exception(device.getUid() + "设备获取连接失败");
        }

    }

    public static void writeRun(App app, Device device, ScheduledExecutorService executor, Map<String, OpcClient> opcClientMap, String commandName) throws Exception {

        // Having no commands throws, but a commandName matching none of them falls through and
        // writes nothing without error.
        if (device.getDeviceConfig().getCommands().isEmpty()) {
            throw new Exception("写入设备.设备指令为空" + device.toString());
        }

        if (opcClientMap.containsKey(device.getDeviceConfig().getSettings().getHost())) {
            OpcClient opcClient = opcClientMap.get(device.getDeviceConfig().getSettings().getHost());
            logger.info(device.getUid() + "写指令获取链接成功");
            Iterator<Command> iter = device.getDeviceConfig().getCommands().iterator();
            while (iter.hasNext()) {
                Command command = iter.next();
                // Every command with this name runs, in list order, so two commands sharing a name
                // both write.
                if (command.getName().equals(commandName)) {
                    Iterator<Op> iterOp = command.getOps().iterator();
                    while (iterOp.hasNext()) {
                        Op op = iterOp.next();
                        // Ops are written one at a time; an exception from a write stops the
                        // remaining ops and reaches the caller.
                        opcClient.write(op.getItemId(), op.getGroupName(), op.getValue());
                    }
                }
            }
        } else {
            logger.error(device.getUid() + "设备获取连接失败");
            app.LogMQError(device.getUid(), "设备获取连接失败");
            throw new Exception(device.getUid() + "设备获取连接失败");
        }
    }
}
