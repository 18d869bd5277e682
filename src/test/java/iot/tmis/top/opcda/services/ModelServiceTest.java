/*
 * Checks how models2devices turns models into devices with their own configs, and how
 * devices2ClientSettings groups those devices by connection.
 */
package iot.tmis.top.opcda.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;

import iot.tmis.top.opcda.models.ClientSetting;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModelServiceTest {

    /**
     * Model m1 gives host h1 and prefix ' A. ' to d1, which has no config, and to d2, which sets
     * its own prefix and interval; m2 has no prefix.
     */
    private List<Device> devices() throws Exception {
        return ModelService.models2devices(JSON.parseArray("["
                + "{id: 'm1', deviceConfig: {settings: {host: 'h1', progId: 'P', itemPrefixName: ' A. '}, tags: [{id: 't', itemId: 'T'}]},"
                + " devices: [{id: 'd1'}, {id: 'd2', deviceConfig: {settings: {itemPrefixName: 'B.', interval: 2}}}]},"
                + "{id: 'm2', deviceConfig: {settings: {host: 'h2', progId: 'P'}, tags: [{id: 't', itemId: 'T'}]},"
                + " devices: [{id: 'd3'}, {id: 'd4'}]}]", Model.class));
    }

    @Test
    void devicesTakeTheirModelsConfigAndKeepTheirOwn() throws Exception {
        List<Device> devices = devices();
        Device d1 = devices.get(0);
        Device d2 = devices.get(1);
        // Neither d1 nor m1 sets an interval, so 5.0 is the default.
        assertEquals(5.0f, d1.getDeviceConfig().getSettings().getInterval());
        assertEquals(2.0f, d2.getDeviceConfig().getSettings().getInterval());
        // The prefix is trimmed and put before the tag's itemId: ' A. ' and T give A.T.
        assertEquals("A.T", d1.getDeviceConfig().getTags().get(0).getItemId());
        assertEquals("B.T", d2.getDeviceConfig().getTags().get(0).getItemId());
        assertEquals("h1", d2.getDeviceConfig().getSettings().getHost());
        assertEquals("m1", d1.getDeviceConfig().getSettings().getModel());
        assertEquals("m2", devices.get(3).getDeviceConfig().getSettings().getModel());
        assertEquals("T", devices.get(3).getDeviceConfig().getTags().get(0).getItemId());
        // Each device gets its own config object, so d3 and d4 do not share one.
        assertNotSame(devices.get(2).getDeviceConfig(), devices.get(3).getDeviceConfig());

        assertThrows(Exception.class, () -> ModelService.models2devices(Collections.emptyList()));
    }

    @Test
    void oneClientSettingPerConnection() throws Exception {
        // Devices are grouped by a key built from their connection settings, with unset fields
        // shown as null: d1 and d2 share the key for h1.
        Map<String, ClientSetting> settings = ModelService.devices2ClientSettings(devices());
        assertEquals(2, settings.size());
        assertEquals(2, settings.get("h1/null/P/null").getDevices().size());
        assertEquals("h2", settings.get("h2/null/P/null").getCInformation().getHost());
    }
}
