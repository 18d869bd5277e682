/*
 * Runs a ReadTask once for a device with two tags against a DaClientService whose cached values
 * the test fills in, then checks what reaches the mocked App.
 */
package iot.tmis.top.opcda.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import cn.airiot.sdk.App;
import cn.airiot.sdk.Point;

import com.alibaba.fastjson.JSON;

import iot.tmis.top.opcda.models.ClientSetting;
import iot.tmis.top.opcda.models.Device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class ReadTaskTest {
    private final App app = mock(App.class);
    private final Device device = JSON.parseObject("{id: 'boiler1', deviceConfig: {settings: {host: '127.0.0.1'},"
            + " tags: [{id: 'temperature', itemId: 'Boiler.Temperature'}, {id: 'pressure', itemId: 'Boiler.Pressure'}]}}", Device.class);
    /**
     * The client is built for this one device only.
     */
    private final DaClientService client = new DaClientService(
            new ClientSetting(Collections.singletonList(device), device.getDeviceConfig().getSettings()), app);
    private final Map<String, Object> nodeValues = new HashMap<>();

    /**
     * Swaps in the test's own map of values by item id and marks the client connected, so no
     * server is needed.
     */
    ReadTaskTest() {
        ReflectionTestUtils.setField(client, "nodeValues", nodeValues);
        client.setConnected(true);
    }

    @Test
    void theReadValuesOfADeviceMakeItsPoint() {
        // Only temperature has a value, so the point holds that tag alone, plus its type as float.
        nodeValues.put("Boiler.Temperature", 21.5f);
        new ReadTask(app, device, client).run();

        ArgumentCaptor<Point> point = ArgumentCaptor.forClass(Point.class);
        verify(app).WritePoints(point.capture());
        String json = point.getValue().toString();
        assertTrue(json.contains("\"id\":\"boiler1\""), json);
        assertTrue(json.contains("\"id\":\"temperature\""), json);
        assertTrue(json.contains("\"value\":21.5"), json);
        assertFalse(json.contains("pressure"), json);
        assertTrue(json.contains("\"temperature\":\"float\""), json);
    }

    @Test
    void noValueWarnsAndAClosedConnectionSendsNothing() {
        new ReadTask(app, device, client).run();
        // With no values, the warning gives the expected count 2 and the sent count 0.
        verify(app).LogMQWarn("boiler1", "资产预期发送数据点数=2,实际发送数据点0");

        // Once disconnected, even a present value is not sent; never() also covers the first run,
        // which had nothing to send.
        client.setConnected(false);
        nodeValues.put("Boiler.Temperature", 21.5f);
        new ReadTask(app, device, client).run();
        verify(app, never()).WritePoints(any());
    }
}
