/*
 * Serves HTTP endpoints for inspecting an OPC DA server. /variables connects with settings bound
 * from request parameters, takes the flat list of item names, filters them with StringMatcher,
 * cuts a window with Paging and returns them as Tag entries inside a TagResponse. /tags2 connects
 * the same way and walks the root of the tree browser, but only logs the branch and leaf names.
 * /apps looks up a configured device by uid through the driver and lists the OPC DA 1.0 and 2.0
 * servers on that device's host. Both browsing endpoints open a fresh Server through getClient and
 * disconnect it in a finally block, so no connection outlives one request.
 */
package iot.tmis.top.driver.opcda.controller;

import cn.airiot.sdk.driver.DriverConfig;

import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Settings;
import iot.tmis.top.driver.opcda.models.Tag;
import iot.tmis.top.driver.opcda.services.OpcDaDriverImpl;
import iot.tmis.top.driver.opcda.services.OpcUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Branch;
import org.openscada.opc.lib.da.browser.FlatBrowser;
import org.openscada.opc.lib.da.browser.Leaf;
import org.openscada.opc.lib.da.browser.TreeBrowser;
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
public class OpcController {
    private static final Logger log = LoggerFactory.getLogger(OpcController.class);

    private final OpcDaDriverImpl opcdaDriver;

    public OpcController(OpcDaDriverImpl opcdaDriver) {
        this.opcdaDriver = opcdaDriver;
    }

    /**
     * A failed connect returns before the try/finally, so disconnect is only called on a server
     * that did connect. Filtering comes before paging, so offset and limit count matching names
     * only: with 30 matches, offset 10 and limit 5, the 11th to 15th matches are returned. Each
     * Tag is built with the browse name as both constructor arguments.
     */
    @GetMapping("/variables")
    public TagResponse getServerByCI(Settings connectionSetting, Paging page, StringMatcher matcher) {
        log.debug("/variables接口参数:settings={}, page={}, matcher={}", connectionSetting, page, matcher);
        final Server server;
        try {
            server = getClient(connectionSetting);
        } catch (Exception e) {
            log.warn("获取服务器的数据点: 连接服务器失败, {}", connectionSetting);
            return TagResponse.failedResponse("连接服务器失败:" + e.getMessage());
        }
        try {
            FlatBrowser browser = server.getFlatBrowser();
            // A missing flat browser is reported with a non-"ok" message and an empty list rather
            // than as an exception; the finally block still disconnects.
            if (browser == null) {
                return new TagResponse("无法获取目标服务器的地址空间", Collections.emptyList());
            }
            try {
                final Collection<String> items = browser.browse();
                List<Tag> tags = items.stream()
                        .filter(matcher::match)
                        .skip(page.getOffset())
                        .limit(page.getLimit())
                        .map(item -> new Tag(item, item))
                        .collect(Collectors.toList());
                return TagResponse.successResponse(tags);
            } catch (Exception e) {
                log.warn("获取服务器的数据点: {}", connectionSetting, e);
                return TagResponse.failedResponse("获取数据点失败: " + e.getMessage());
            }
        } finally {
            // Runs on every path once connect has succeeded, including the early return and the
            // caught browse failure.
            server.disconnect();
        }
    }

    @GetMapping("/tags2")
    public TagResponse getServerByCI2(Settings connectionSetting) {
        log.debug("/tags2接口参数:settings={}", connectionSetting);
        final Server server;
        try {
            server = getClient(connectionSetting);
        } catch (Exception e) {
            log.warn("tags2接口创建连接失败,key={}", connectionSetting);
            return TagResponse.failedResponse("连接服务器失败: " + e.getMessage());
        }
        try {
            List<Tag> tags = new ArrayList<>();
            // The response list is never filled here, so a successful call returns "ok" with an
            // empty list and the root's branch and leaf names appear only in the log.
            TreeBrowser browser = server.getTreeBrowser();
            Branch root = browser.browseBranches();
            log.info("branch: {}", root.getBranches().stream().map(Branch::getName).collect(Collectors.toList()));
            log.info("leaves: {}", root.getLeaves().stream().map(Leaf::getName).collect(Collectors.toList()));
            return TagResponse.successResponse(tags);
        } catch (Exception e) {
            return TagResponse.failedResponse("host=" + connectionSetting + "获取数据点失败:" + e.getMessage());
        } finally {
            server.disconnect();
        }
    }

    /**
     * Uses the stored device settings rather than request parameters. The return type is Object
     * because failures come back as a plain string and success as the server list, so callers see
     * two different response shapes. The empty second Category array excludes no categories.
     */
    @GetMapping("/apps")
    public Object getServerByUID(String uid) {
        final Optional<DriverConfig.Device<Config>> deviceInst = opcdaDriver.getDevice(uid);
        if (!deviceInst.isPresent()) {
            return "获取应用列表失败, 设备不存在";
        }
        try {
            Settings settings = deviceInst.get().getConfig().getSettings();
            final ServerList serverList = new ServerList(
                    settings.getHost(),
                    settings.getUser(),
                    settings.getPassword(),
                    settings.getDomain()
            );
            return serverList.listServersWithDetails(new Category[]{
                    Categories.OPCDAServer10,
                    Categories.OPCDAServer20
            }, new Category[]{});
        } catch (Exception e) {
            log.warn("获取应用列表: {}", uid, e);
            return "获取应用列表失败: " + e.getMessage();
        }
    }

    /**
     * Each call creates its own single-thread scheduled executor for the Server. connect throws on
     * failure, so callers receive either a connected server or an exception.
     */
    private Server getClient(Settings connectionSetting) throws Exception {
        final ConnectionInformation conn = OpcUtils.createConnectionInfo(connectionSetting);
        final Server server = new Server(conn, Executors.newSingleThreadScheduledExecutor());
        server.connect();
        return server;
    }
}
