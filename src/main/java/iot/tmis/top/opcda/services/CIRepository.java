/*
 * Builds OPC connection information from a ConnectionSetting. If a CLSID is configured it is used
 * directly; otherwise the CLSID is looked up from the ProgID through a ServerList opened on the
 * host. ServerList instances are kept in one static map shared by all callers and keyed by
 * domainKey(). buildCI replaces the entry on every lookup, removeServerList drops one entry, and
 * refresh drops them all.
 */
package iot.tmis.top.opcda.services;

import iot.tmis.top.opcda.models.ConnectionSetting;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.list.ServerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class CIRepository {

    private static final Logger log = LoggerFactory.getLogger(CIRepository.class);
    /**
     * Keyed by ConnectionSetting.domainKey(), so two settings with the same key share one slot and
     * the later one overwrites the earlier ServerList.
     */
    private static Map<String, ServerList> serverListMap = new HashMap<>();

    public static ConnectionInformation buildCI(ConnectionSetting cSetting) throws IllegalArgumentException, UnknownHostException, JIException{
        //1.直接连接
        if(!StringUtils.isEmpty(cSetting.getClsid())){
            ConnectionInformation ci = new ConnectionInformation();
            ci.setDomain(cSetting.getDomain());
            ci.setClsid(cSetting.getClsid());
            ci.setHost(cSetting.getHost());
            ci.setProgId(cSetting.getProgId());
            ci.setUser(cSetting.getUser());
            ci.setPassword(cSetting.getPassword());
            return ci;
        }
        //2.通过serverlist建立连接
        addServerList(cSetting);
        return fromServerList(cSetting);
    }

    /**
     * 添加serverlist列表
     * @param cSetting
     * @throws IllegalArgumentException
     * @throws UnknownHostException
     * @throws JIException
     */
    private static void addServerList(ConnectionSetting cSetting) throws IllegalArgumentException, UnknownHostException, JIException {
        String domainKey = cSetting.domainKey();
        ServerList serverList = new ServerList(cSetting.getHost(), cSetting.getUser(),
                cSetting.getPassword(), cSetting.getDomain());
        // put replaces any earlier list under this key, so each buildCI call without a CLSID
        // registers a new ServerList.
        serverListMap.put(domainKey, serverList);
        log.info("添加serverList:{}", domainKey);
    }

    /**
     * 通过 serverlist 建立连接信息
     * @param cSetting
     * @return
     * @throws IllegalArgumentException
     * @throws JIException
     */
    private static ConnectionInformation fromServerList(ConnectionSetting cSetting) throws IllegalArgumentException, JIException {
        ServerList serverList = serverListMap.get(cSetting.domainKey());
        if(null == serverList){
            throw new IllegalArgumentException("未找到serverList, key="+cSetting.domainKey());
        }
        ConnectionInformation connectionInfo = new ConnectionInformation();
        try {
            // Asks the server list to resolve the CLSID for the configured ProgID. JIException and
            // NullPointerException are logged and rethrown unchanged, so callers see the original
            // exception.
            connectionInfo.setClsid(serverList.getClsIdFromProgId(cSetting.getProgId()));
        } catch (JIException e) {
            log.warn("获取Clsid出错:msg={}", e.getMessage());
            throw e;
        } catch(NullPointerException ne){
            log.warn("获取Clsid出错:type=NullPointer, cause={}",
                    ne.getCause() == null ? ne.getMessage() : ne.getCause().getMessage());
            throw ne;
        }
        connectionInfo.setHost(cSetting.getHost());
        // The domain is set only when it is non-empty; otherwise ConnectionInformation keeps its
        // default.
        if(!StringUtils.isEmpty(cSetting.getDomain())){
            connectionInfo.setDomain(cSetting.getDomain());
        }
        connectionInfo.setProgId(cSetting.getProgId());
        connectionInfo.setUser(cSetting.getUser());
        connectionInfo.setPassword(cSetting.getPassword());
        return connectionInfo;

    }

    /**
     * 移除serverlist列表
     * @param cSetting
     */
    public static void removeServerList(ConnectionSetting cSetting) {
        String domainKey = cSetting.domainKey();
        log.info("移除serverList:{}", domainKey);
        serverListMap.remove(domainKey);
    }

    public static void refresh(){
        log.info("清除所有serverList");
        serverListMap.clear();
    }
}
