/*
 * Starts the Spring context with the newer OpcDaDriverImpl and checks several behaviours: how a
 * device config merges with its model's, how devices are split over clients, how run, batchRun and
 * writeTag prefix item ids and report through the DataSender's run log, and what the HTTP
 * endpoints answer when no server is reachable. opcda.tagsPerConnection=2 limits the tags one
 * client takes, which is why two pumps on one server end up in two clients. DataSender is a
 * Mockito mock that is reset before each test, so each test verifies only its own run log. The
 * stop-and-start test runs last because it tears down the shared driver.
 */
package iot.tmis.top.driver.opcda;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.data.model.RunLog;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iot.tmis.top.driver.opcda.models.Command;
import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Tag;
import iot.tmis.top.driver.opcda.services.OpcDaDriverImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The newer driver as the platform starts it, with the example config of stubs/ (hosts 127.0.0.1).
 */
@SpringBootTest(properties = {"airiot.console=false", "opcda.tagsPerConnection=2"})
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpcdaDriverApplicationTest {
    // Reply and run-log message for each command or write to a device without a live connection;
    // no server answers in these tests.
    private static final String NOT_CONNECTED = "设备未连接或连接中断, 无法操作";
    private final Gson gson = new Gson();

    @Autowired
    private OpcDaDriverImpl driver;
    @Autowired
    private MockMvc mvc;
    @MockBean
    private DataSender dataSender;

    @BeforeEach
    void resetSender() {
        reset(dataSender);
    }

    // Captures the run log the test wrote; verify fails unless writeRunLog was called exactly once
    // since the last reset.
    private RunLog runLog() {
        ArgumentCaptor<RunLog> log = ArgumentCaptor.forClass(RunLog.class);
        verify(dataSender).writeRunLog(log.capture());
        return log.getValue();
    }

    // Gson's fromJson reads leniently, so the unquoted keys and single quotes in the test strings
    // parse.
    private Command command(String json) {
        return gson.fromJson(json, Command.class);
    }

    @Test
    void startMergesConfigsAndGroupsDevicesByServer() {
        Config pump1 = driver.getDevice("pump1").get().getConfig();
        assertEquals("Pump1.", pump1.getSettings().getItemPrefixName());
        assertEquals("127.0.0.1", pump1.getSettings().getHost());
        assertEquals(2, pump1.getTags().size());
        // a device without a config of its own takes its model's
        Config pump2 = driver.getDevice("pump2").get().getConfig();
        assertEquals("Pump.", pump2.getSettings().getItemPrefixName());
        assertEquals(5.0, pump2.getSettings().getInterval());
        // two tags a connection: the pumps share a server but not a client
        Map<String, List<?>> clients = (Map<String, List<?>>) ReflectionTestUtils.getField(driver, "clients");
        // clients is private, so it is read by reflection: one entry per server key, each holding
        // the list of clients for that server.
        assertEquals(2, clients.size());
        assertEquals(2, clients.get("127.0.0.1/localhost/Matrikon.OPC.Simulation.1/null").size());
    }

    @Test
    void runWritesPrefixedOpsOrLogsTheFailure() {
        // An unknown id is answered directly and logged with status DEVICE_NOT_EXIST.
        assertEquals("设备不存在", driver.run(new Cmd<>("nope", "1", command("{ops: []}"))));
        assertEquals("DEVICE_NOT_EXIST", runLog().getStatus());

        // Clears the first run log so runLog() below sees only the second.
        reset(dataSender);
        Command command = command("{ops: [{itemid: 'Start', param: 'start'}, {itemid: 'Mode'}], params: {start: 1}}");
        assertEquals(NOT_CONNECTED, driver.run(new Cmd<>("pump1", "2", command)));
        // run prefixes the ops of the command it is given in place, with or without a param; the
        // value comes from params.start, which Gson reads as the Double 1.0.
        assertEquals("Pump1.Start", command.getOps().get(0).getItemid());
        assertEquals("Pump1.Mode", command.getOps().get(1).getItemid());
        assertEquals(1.0, command.getOps().get(0).getValue());
        RunLog log = runLog();
        assertEquals("FAILURE", log.getStatus());
        assertEquals(NOT_CONNECTED, log.getMessage());
    }

    @Test
    void batchRunReportsEachDeviceOnce() {
        Command command = command("{ops: [{itemid: 'Start', param: 'start'}], params: {start: true}}");
        // One run log covers the whole batch: its status is OK and its message is JSON that lists
        // the successful devices and gives the reason for each failed id.
        driver.batchRun(new BatchCmd<>(Arrays.asList("pump1", "pump2", "nope"), "3", command));
        RunLog log = runLog();
        assertEquals("OK", log.getStatus());
        Map<?, ?> result = gson.fromJson(log.getMessage(), Map.class);
        assertEquals(Arrays.asList(), result.get("successDevices"));
        Map<?, ?> failures = (Map<?, ?>) result.get("failureDevices");
        assertEquals("设备不存在", failures.get("nope"));
        assertEquals(NOT_CONNECTED, failures.get("pump2"));
        // each device prefixes a copy, never the command itself
        assertEquals("Start", command.getOps().get(0).getItemid());
    }

    @Test
    void writeTagPrefixesTheItem() {
        Tag tag = new Tag("pressure", "Pressure");
        assertEquals(NOT_CONNECTED, driver.writeTag(new Cmd<>("pump2", "4", tag)));
        // pump2 has no config of its own, so the prefix Pump. comes from its model.
        assertEquals("Pump.Pressure", tag.getItemid());
        assertEquals("FAILURE", runLog().getStatus());
    }

    @Test
    void schemaIsTheShippedFile() throws Exception {
        // schema() must return the file's whole text, read as UTF-8.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/schema.js")), "UTF-8"), driver.schema());
    }

    @Test
    void variablesAndTags2AnswerFailedWhenTheServerIsDown() throws Exception {
        // The JSON reply carries the error in msg and an empty data field.
        mvc.perform(get("/variables").param("host", "127.0.0.1").param("progid", "Matrikon.OPC.Simulation.1")
                        .param("offset", "0").param("limit", "10").param("regex", ".*"))
                .andExpect(jsonPath("$.msg", startsWith("连接服务器失败:")))
                .andExpect(jsonPath("$.data").isEmpty());
        mvc.perform(get("/tags2").param("host", "127.0.0.1").param("domain", "localhost")
                        .param("clsid", "F8582CF2-88FB-11D0-B850-00C0F0104305"))
                .andExpect(jsonPath("$.msg", startsWith("连接服务器失败: ")));
    }

    @Test
    void appsListsTheServersOfAKnownDevice() throws Exception {
        mvc.perform(get("/apps").param("uid", "nope"))
                .andExpect(content().string("获取应用列表失败, 设备不存在"));
        mvc.perform(get("/apps").param("uid", "pump2"))
                .andExpect(content().string(startsWith("获取应用列表失败: ")));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopForgetsTheDevicesAndStartTakesThemBack() throws Exception {
        // stop must drop every device and shut the worker pool down; start then rebuilds both from
        // the stub config, which is parsed through a TypeToken because DriverConfig is generic.
        driver.stop();
        assertFalse(driver.getDevice("pump1").isPresent());
        assertTrue(((ExecutorService) ReflectionTestUtils.getField(driver, "threadPool")).isShutdown());

        driver.start(gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/driver-config.json")), "UTF-8"),
                new TypeToken<DriverConfig<Config>>() {}.getType()));
        assertTrue(driver.getDevice("pump1").isPresent());
        assertFalse(((ExecutorService) ReflectionTestUtils.getField(driver, "threadPool")).isShutdown());
        // Leaves the driver stopped when the context closes.
        driver.stop();
    }
}
