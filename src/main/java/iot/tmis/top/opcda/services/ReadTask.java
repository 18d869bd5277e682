/*
 * Runs periodically for one device. It copies the latest values of the device's tags from the
 * client's shared value map into a Point and writes it through the App, reporting success, failure
 * or an empty read to the App's message log. Once the client is missing or disconnected, the task
 * drops its references, and every later run returns at once.
 */
package iot.tmis.top.opcda.services;

import cn.airiot.sdk.App;
import cn.airiot.sdk.Field;
import cn.airiot.sdk.Point;
import cn.airiot.sdk.model.FieldType;

import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ReadTask.class);
    private App app;
    private Device device;
    private DaClientService client;

    public ReadTask(App app, Device device, DaClientService client) {
        this.app = app;
        this.device = device;
        this.client = client;
    }

    @Override
    public void run() {
        // References are cleared so later runs hit client == null and return without touching the
        // device.
        if(client == null || !client.isConnected()){
            client = null;
            app = null;
            device = null;
            return;
        }
        Map<String, String> fieldType = new HashMap<>();
        List<Field> fields = new ArrayList<>();
        for(Tag tag: device.getDeviceConfig().getTags()){
            // Tags with no cached value yet, such as before the first poll, are left out of the
            // Point.
            Object value = client.getNodeValues().get(tag.getItemId());
            if(value == null){
                continue;
            }
            // Every field is declared with type FLOAT whatever the actual value type is.
            fieldType.put(tag.getId(), FieldType.FLOAT.getValue());
            fields.add(new Field(tag, value));
        }
        if(fields.isEmpty()){
            // When no values are available, nothing is sent, and the App receives a warning giving
            // the expected tag count.
            app.LogMQWarn(device.getId(), "资产预期发送数据点数="+device.getDeviceConfig().getTags().size() + ",实际发送数据点0");
            return;
        }
        Point point = new Point(device.getId(), fields, System.currentTimeMillis(),fieldType);
        try {
            app.WritePoints(point);
            log.info("id={},发送数据点数成功={}", device.getId(), fields.size());
            app.LogMQInfo(device.getId(), "读取并发送消息队列成功,数据点数="+fields.size());
        }catch (Exception e){
            // Send failures are logged locally and to the App but not rethrown; with
            // scheduleAtFixedRate, a thrown exception would stop future runs.
            log.error("id={},发送数据失败, 点数={}, msg={}", device.getId(),fields.size(), e.getMessage());
            app.LogMQError(device.getId(), "读取并发送消息队列失败,数据点数="+fields.size()+",msg=" + e.getMessage());
        }
    }
}
