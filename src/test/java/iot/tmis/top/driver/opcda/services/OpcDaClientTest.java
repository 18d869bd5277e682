/*
 * Builds one OpcDaClient for a device whose server is never reached and drives it by hand, setting
 * private state through reflection as if the client had started. The tests check that read values
 * turn into points for the sender, that a failing connect clears the flags, that the sync access
 * reader stops, and that stop works before any connection. The one-thread scheduler shared by the
 * client and its Server is shut down after each test.
 */
package iot.tmis.top.driver.opcda.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.airiot.sdk.driver.DriverConfig;
import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.data.model.Field;
import cn.airiot.sdk.driver.data.model.Point;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iot.tmis.top.driver.opcda.configuration.OpcdaDriverProperties;
import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Settings;

import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * An OpcDaClient whose server is known but not connected: what it does once the connection comes and when stopped.
 */
class OpcDaClientTest {
    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
    private final DataSender sender = mock(DataSender.class);
    /**
     * The item prefix is padded with spaces, and the match of Pump1.Pressure below shows that the
     * padding is trimmed.
     */
    private final DriverConfig.Device<Config> device = new Gson().fromJson(
            "{id: 'pump1', config: {settings: {host: '127.0.0.1', itemPrefixName: ' Pump1. ', interval: 1},"
                    + " tags: [{id: 'pressure', itemid: 'Pressure'}]}}",
            new TypeToken<DriverConfig.Device<Config>>() {}.getType());
    /**
     * The client reports through a real OpcDaDriverImpl built on the mock DataSender.
     */
    private final OpcDaClient client = new OpcDaClient(device.getConfig().getSettings(), new OpcdaDriverProperties(),
            pool, new OpcDaDriverImpl(new OpcdaDriverProperties(), sender));

    /**
     * Puts the client into the state the tests need: running set, and a Server that has never
     * connected.
     */
    private void running() {
        ((AtomicBoolean) ReflectionTestUtils.getField(client, "running")).set(true);
        ReflectionTestUtils.setField(client, "server", new Server(new ConnectionInformation(), pool));
    }

    @AfterEach
    void shutdown() {
        pool.shutdownNow();
    }

    @Test
    void readValuesOfAPrefixedDeviceReachTheSender() {
        client.addDevice(device);
        running();
        client.connectionStateChanged(true);

        Item item = mock(Item.class);
        when(item.getId()).thenReturn("Pump1.Pressure");
        // The sender is stubbed as running before the change arrives.
        when(sender.isRunning()).thenReturn(true);
        client.onChange(device, Collections.singletonMap(item, new ItemState(0, new JIVariant(1.5f), null, (short) 192)));

        ArgumentCaptor<Point> point = ArgumentCaptor.forClass(Point.class);
        verify(sender).writePoint(point.capture());
        // The point carries the device id, and its field maps item Pump1.Pressure back to tag
        // pressure with the variant's float value.
        assertEquals("pump1", point.getValue().getId());
        Field field = point.getValue().getFields().get(0);
        assertEquals("pressure", field.getTag().getId());
        assertEquals(1.5f, field.getValue());
    }

    @Test
    void anUnknownHostEndsTheConnectTaskAndLetsTheClientStartAgain() {
        Settings settings = device.getConfig().getSettings();
        settings.setHost("no.such.host.invalid");
        settings.setClsid("F8582CF2-88FB-11D0-B850-00C0F0104305");
        settings.setDomain("localhost");
        settings.setUser("opc");
        settings.setPassword("opc");
        ((AtomicBoolean) ReflectionTestUtils.getField(client, "running")).set(true);
        ((AtomicBoolean) ReflectionTestUtils.getField(client, "connecting")).set(true);
        // With both flags set as if a connect were under way, connectTask fails on the unknown
        // host with IllegalStateException and must clear both flags, so a later start is not
        // blocked.
        assertThrows(IllegalStateException.class, () -> ReflectionTestUtils.invokeMethod(client, "connectTask"));
        assertFalse(((AtomicBoolean) ReflectionTestUtils.getField(client, "running")).get());
        assertFalse(((AtomicBoolean) ReflectionTestUtils.getField(client, "connecting")).get());
    }

    @Test
    void stoppingTheAccessEndsItsReader() throws Exception {
        // running is set and runner assigned by reflection so stop can find the thread; the loop
        // waits until the reader blocks on its empty queue before stopping it.
        CustomSyncAccess access = new CustomSyncAccess(new Server(new ConnectionInformation(), pool), 1000);
        ((AtomicBoolean) ReflectionTestUtils.getField(access, "running")).set(true);
        Thread runner = new Thread(access);
        ReflectionTestUtils.setField(access, "runner", runner);
        runner.start();
        while (runner.getState() != Thread.State.WAITING) { // the reader waits on its empty queue
            Thread.sleep(10);
        }
        access.stop();
        // Waits at most 5 s; a reader that ignores stop is still alive then and fails the test.
        runner.join(5000);
        assertFalse(runner.isAlive());
    }

    @Test
    void stopBeforeTheConnectionCame() {
        // stop must also work when the connection never came.
        running();
        client.stop();
        assertFalse(client.isRunning());
    }
}
