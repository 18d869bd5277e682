package iot.tmis.top;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.airiot.sdk.App;

import com.alibaba.fastjson.JSON;

import iot.tmis.top.opcda.OpcdaDriverImpl;
import iot.tmis.top.opcda.models.Command;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.services.DaClientService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The older driver as its CommandLineRunner starts it, with the example models of stubs/ (hosts 127.0.0.1).
 */
@SpringBootTest(properties = "airiot.console=false")
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpcdaApplicationTest {
    @Autowired
    private OpcdaDriverImpl driver;
    @Autowired
    private MockMvc mvc;
    @SpyBean
    private App app;

    /**
     * Finds a device by id in the driver's static list; get() throws NoSuchElementException when
     * no device has that id, which fails the test.
     */
    private Device device(String id) {
        return OpcdaDriverImpl.getDeviceList().stream().filter(d -> d.getId().equals(id)).findFirst().get();
    }

    /**
     * Reads stubs/models.json as UTF-8 text so reload can be given an edited copy of it.
     */
    private String models() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/models.json")), StandardCharsets.UTF_8);
    }

    @Test
    void startTurnsModelsIntoDevicesAndTriesTheirServers() {
        assertEquals(3, OpcdaDriverImpl.getDeviceList().size());
        Device boiler2 = device("boiler2");
        assertEquals("Boiler2.Temperature", boiler2.getDeviceConfig().getTags().get(0).getItemId());
        assertEquals(2.0f, boiler2.getDeviceConfig().getSettings().getInterval());
        assertEquals("127.0.0.1", boiler2.getDeviceConfig().getSettings().getHost());
        assertEquals("boiler", boiler2.getDeviceConfig().getSettings().getModel());
        assertEquals("Boiler.Temperature", device("boiler1").getDeviceConfig().getTags().get(0).getItemId());
        // no server answers on 127.0.0.1: no connection is kept, checkConn retries them
        assertTrue(OpcdaDriverImpl.sessionMap.isEmpty());
    }

    @Test
    void runAndWriteTagFailWithoutDeviceOrConnection() {
        // fastjson accepts unquoted keys and single quotes; the op's param names the key in params
        // whose value, 3, is the one to write.
        Object cmd = JSON.parse("{name: 'setPoint', ops: [{itemId: 'SetPoint', param: 'value'}], params: {value: 3}}");
        assertEquals("发送指令失败:无相应设备:nope",
                assertThrows(Exception.class, () -> driver.run(app, "nope", cmd)).getMessage());
        // boiler1 is configured, but with sessionMap empty the lookup of its connection fails
        // instead.
        assertEquals("发送指令失败:未找到连接:boiler1",
                assertThrows(Exception.class, () -> driver.run(app, "boiler1", cmd)).getMessage());
        Object tag = JSON.parse("{id: 'level', itemId: 'Random.Real8', params: 2.5}");
        assertEquals("写入数据点失败:未找到连接:tank1",
                assertThrows(Exception.class, () -> driver.writeTag(app, "tank1", tag)).getMessage());
    }

    @Test
    void runWritesTheCommandWithParamsUnderTheDevicesPrefix() throws Exception {
        DaClientService client = mock(DaClientService.class);
        // The mock goes in under the same key the driver derives from boiler1's settings, so run
        // finds it as if connected; finally removes it so later tests again see an empty
        // sessionMap.
        String key = device("boiler1").getDeviceConfig().getSettings().connectionKey();
        OpcdaDriverImpl.sessionMap.put(key, client);
        try {
            driver.run(app, "boiler1", JSON.parse("{name: 'setPoint', ops: [{itemId: 'SetPoint', param: 'value'}], params: {value: 3}}"));
        } finally {
            OpcdaDriverImpl.sessionMap.remove(key);
        }
        ArgumentCaptor<Command> written = ArgumentCaptor.forClass(Command.class);
        verify(client).writeCommand(written.capture());
        // The op's itemId gets boiler1's prefix, giving Boiler.SetPoint, and its value 3 is looked
        // up in params under the op's param name.
        assertEquals("Boiler.SetPoint", written.getValue().getOps().get(0).getItemId());
        assertEquals(3, written.getValue().getOps().get(0).getValue());
    }

    @Test
    void tagsAndAppsAnswerWhenTheServerIsDown() throws Exception {
        // Each request fails at the server connection, so only the start of the error text is
        // fixed; an unknown uid has a fixed reply of its own.
        mvc.perform(get("/tags").param("host", "127.0.0.1").param("domain", "localhost").param("progId", "Matrikon.OPC.Simulation.1"))
                .andExpect(content().string(startsWith("连接服务器失败:")));
        mvc.perform(get("/apps").param("uid", "nope"))
                .andExpect(content().string("uid=nope配置中不存在"));
        mvc.perform(get("/apps").param("uid", "tank1"))
                .andExpect(content().string(startsWith("uid=tank1获取服务器应用列表失败:")));
    }

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void reloadStartsAgainWithNewModels() throws Exception {
        // reload must shut the old scheduler down, make a new one and rebuild the device list from
        // the given models, here with boiler2 renamed boiler3.
        ScheduledExecutorService before = OpcdaDriverImpl.executorService;
        driver.reload(app, models().replace("\"boiler2\"", "\"boiler3\""));
        assertTrue(before.isShutdown());
        assertFalse(OpcdaDriverImpl.executorService.isShutdown());
        assertEquals("boiler3", device("boiler3").getUid());
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void stopShutsTheClientsDown() {
        // Runs after reload: stop must empty sessionMap and shut the current scheduler down.
        driver.stop(app);
        assertTrue(OpcdaDriverImpl.sessionMap.isEmpty());
        assertTrue(OpcdaDriverImpl.executorService.isShutdown());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startRefusesEmptyModelsAndModelsWithoutDevices() {
        // Runs last because it calls start with bad input: an empty array and a model whose
        // devices list is empty are each refused with their own message.
        assertEquals("models2devices异常,models长度为0",
                assertThrows(Exception.class, () -> driver.start(app, "[]")).getMessage());
        assertEquals("资产列表为空", assertThrows(Exception.class,
                () -> driver.start(app, "[{id: 'empty', deviceConfig: {settings: {}}, devices: []}]")).getMessage());
    }
}
