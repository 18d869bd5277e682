/*
 * Serves two GET endpoints for an OPC DA setup. /tags lists the item ids of a server, found by
 * browsing its flat address space; it reuses a live client from the shared
 * OpcdaDriverImpl.sessionMap or opens a temporary one. /apps finds a configured device by uid in
 * the static device list and lists the OPC DA 1.0/2.0 server classes on that device's host.
 * Failures come back as text in the response body, not as thrown exceptions, so callers must check
 * which kind of body they received.
 */
package iot.tmis.top.opcda.controller;

import iot.tmis.top.opcda.OpcdaDriverImpl;
import iot.tmis.top.opcda.models.ClientSetting;
import iot.tmis.top.opcda.models.ConnectionSetting;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Settings;
import iot.tmis.top.opcda.models.Tag;
import iot.tmis.top.opcda.services.DaClientService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.FlatBrowser;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class Opc {
    private final static Logger log = LoggerFactory.getLogger(Opc.class);

    /**
     * ConnectionSetting is filled from request parameters; its connectionKey() is both the lookup
     * key for cached clients and the key in log and error messages.
     */
    @GetMapping("/tags")
    public Object getServerByCI(ConnectionSetting connectionSetting) {
        log.info("/tags接口参数:settings={}", connectionSetting);
        Server server;
        try {
            server = getClient(connectionSetting);
        } catch (Exception e) {
            log.warn("tags接口创建连接失败,key={}", connectionSetting.connectionKey());
            return "连接服务器失败:" + e.getMessage();
        }
        try {
            List<Tag> tags = new ArrayList<>();
            FlatBrowser flatBrowser = server.getFlatBrowser();
            Collection<String> items = flatBrowser.browse();
            for (String s : items) {
                // The flat browse returns only item ids, so each Tag carries the id in its fourth
                // field and leaves every other field empty.
                tags.add(new Tag("", "", "", s, ""));
            }
            return tags;
        } catch (Exception e) {
            return "host=" + connectionSetting.connectionKey() + "获取数据点失败:" + e.getMessage();
        }
    }

    @GetMapping("/apps")
    public Object getServerByUID(String uid) {
        // Only the first device whose uid matches is used; duplicates later in the list are
        // ignored.
        Optional<Device> de = OpcdaDriverImpl.getDeviceList().stream().filter(device -> device.getUid().equals(uid)).findFirst();

        if (de.isPresent()) {
            try {
                Device device = de.get();
                ServerList serverList = new ServerList(device.getDeviceConfig().getSettings().getHost(),
                        device.getDeviceConfig().getSettings().getUser(),
                        device.getDeviceConfig().getSettings().getPassword(),
                        device.getDeviceConfig().getSettings().getDomain());
                // Includes servers in the DA 1.0 and DA 2.0 categories and passes an empty
                // exclusion array, so no category is filtered out.
                Collection<ClassDetails> detailsList = serverList.listServersWithDetails(
                        new Category[]{Categories.OPCDAServer10, Categories.OPCDAServer20},
                        new Category[]{});
                return detailsList;
            } catch (Exception e) {
                return "uid=" + uid + "获取服务器应用列表失败:" + e.getMessage();
            }
        } else {
            return "uid=" + uid + "配置中不存在";
        }
    }

    /**
     * A cached client is reused only while isConnected() is true; otherwise a new client is built
     * from the request fields.
     */
    private Server getClient(ConnectionSetting connectionSetting) throws Exception {
        DaClientService daClientService = OpcdaDriverImpl.sessionMap.get(connectionSetting.connectionKey());
        if (daClientService != null && daClientService.isConnected()) {
            return daClientService.getServer();
        }

        Settings settings = new Settings();
        settings.setHost(connectionSetting.getHost());
        settings.setDomain(connectionSetting.getDomain());
        settings.setProgId(connectionSetting.getProgId());
        settings.setUser(connectionSetting.getUser());
        settings.setPassword(connectionSetting.getPassword());
        ClientSetting clientSetting = new ClientSetting(null, settings);
        DaClientService newDaClientService = new DaClientService(clientSetting, null);
        newDaClientService.connect();


        // The client is cached so that later /tags calls with the same key skip reconnecting until
        // the scheduled removal below.
        OpcdaDriverImpl.sessionMap.put(settings.connectionKey(), newDaClientService);
        // temporary connection is released after five minutes
        OpcdaDriverImpl.executorService.schedule(new Runnable() {
            @Override
            public void run() {
                // The client is cleaned up before its map entry is removed, and this happens even
                // if later requests reused it in the meantime.
                newDaClientService.cleanUp();
                OpcdaDriverImpl.sessionMap.remove(connectionSetting.connectionKey());
            }
        }, 300, TimeUnit.SECONDS);

        // Returns null when connect() did not leave the client connected.
        return newDaClientService.isConnected() ? newDaClientService.getServer() : null;
    }
}
