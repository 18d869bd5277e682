/*
 * Holds one connected OPC DA Server per host. OpcDriverImpl connects it through ConnService;
 * syncReadObject starts a device's polling AirDeAccess on this server; write sets item values;
 * disconnectServer closes the server on stop. Helpers list the OPC DA 1.0/2.0 servers on a
 * device's host and browse the server's flat item namespace.
 */
package iot.tmis.top.opcda.services;

import cn.airiot.sdk.App;

import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Settings;
import iot.tmis.top.opcda.utils.TypeConvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.da.AccessBase;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.FlatBrowser;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcClient {

    private Server mServer = null;
    private Group writeGroup = null;
    private static Logger logger = LoggerFactory.getLogger(OpcClient.class);

    //连接服务器
    public synchronized void connectServer(Settings settings, ScheduledExecutorService executor) throws Exception {
        mServer = ConnService.connect(settings, executor);
    }

    //断开连接
    public synchronized void disconnectServer() {
        if (mServer == null) {
            return;
        }
        mServer.disconnect();
    }

    //打印serverList中所有的名称、ID和描述
    public void showAllOPCServer(Device device) {
        try {
            ServerList serverList = new ServerList(device.getDeviceConfig().getSettings().getHost(), device.getDeviceConfig().getSettings().getUser(), device.getDeviceConfig().getSettings().getPassword(), device.getDeviceConfig().getSettings().getDomain());
            System.out.println("clsId:" + serverList.getClsIdFromProgId(device.getDeviceConfig().getSettings().getProgId()));
            Collection<ClassDetails> detailsList = serverList.listServersWithDetails(new Category[]{Categories.OPCDAServer10, Categories.OPCDAServer20}, new Category[]{});
            for (final ClassDetails details : detailsList) {
                System.out.println("ClsId=" + details.getClsId() + " ProgId=" + details.getProgId() + " Description=" + details.getDescription());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh ServerList from the device's settings instead of using the per-host one
     * cached in ConnService.
     */
    public static Collection<ClassDetails> getAllOPCServer(Device device) throws Exception {
        ServerList serverList = new ServerList(device.getDeviceConfig().getSettings().getHost(), device.getDeviceConfig().getSettings().getUser(), device.getDeviceConfig().getSettings().getPassword(), device.getDeviceConfig().getSettings().getDomain());
        Collection<ClassDetails> detailsList = serverList.listServersWithDetails(new Category[]{Categories.OPCDAServer10, Categories.OPCDAServer20}, new Category[]{});
        return detailsList;
    }

    /**
     * 列出所有的item
     */
    public Collection<String> getItemList() throws Exception {
        FlatBrowser flatBrowser = this.mServer.getFlatBrowser();
        Collection<String> collection = flatBrowser.browse();
        return collection;
    }

    /**
     * Adds each id with an empty callback, because AirDeAccess delivers values from its own
     * polling loop. bind then activates the access so polling begins. The first id that fails to
     * add rethrows, and bind is not reached.
     */
    void syncReadObject(App dg, List<String> itemIds, Device device, Map<String, OpcClient> opcClientMap, Set<String> interruptHost) throws Exception {
        AccessBase accessBase = new AirDeAccess(dg, device, this.mServer, opcClientMap,interruptHost);
        for (String itemId : itemIds) {
            try {
                accessBase.addItem(itemId, (item, itemState) -> {
                });
            } catch (JIException | AddFailedException e) {
                logger.error("读取数据点异常" + e.getMessage());
                throw e;
            }
        }
        accessBase.bind();
    }


    void write(final String itemId, String groupName, Object val) throws Exception {
        // Created on the first write and reused for every later write through this client.
        if (writeGroup == null) {
            writeGroup = this.mServer.addGroup();
        }
        final Item item = writeGroup.addItem(itemId);
        System.out.println("写入命令,值转换,传入值:" + val);
        JIVariant value = TypeConvert.convert(val);
        System.out.println("写入命令,值转换,传出值(JIVariant):" + value);
        try {
            item.write(value);
        } catch (Exception e) {
            System.out.println("指令写入失败;" + e.getMessage());
            throw e;
        }
        System.out.println("指令写入成功");
    }

    /**
     * Keeps only the ids the server's flat browse reports. Example: origin [a,b,c] and browse
     * [a,c] leave originList as [b] and return [a,c]. The caller's list is changed. A browse error
     * returns the full copy.
     */
    private List<String> removeUselessItems(List<String> originList) {
        List<String> tarList = new ArrayList<>(originList);
        FlatBrowser flatBrowser = this.mServer.getFlatBrowser();
        if (flatBrowser == null) {
            return originList;
        }
        try {
            Collection<String> collection = flatBrowser.browse();
            originList.removeAll(collection);
            tarList.removeAll(originList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tarList;
    }
}
