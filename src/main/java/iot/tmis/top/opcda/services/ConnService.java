/*
 * Opens a connected OPC DA Server from a host's settings, resolving the ProgId to a CLSID through
 * that host's ServerList. The ServerList is cached per host in a static map, so later connections
 * to the same host reuse the first one, along with the credentials it was built with.
 */
package iot.tmis.top.opcda.services;

import iot.tmis.top.opcda.models.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.list.ServerList;

class ConnService {
    private static Map<String, ServerList> slMap = new HashMap<>();
    static Server connect(Settings settings, ScheduledExecutorService executor) throws Exception {
        ServerList serverList;
        if(slMap.containsKey(settings.getHost())) {
          serverList = slMap.get(settings.getHost());
        }else {
          serverList = new ServerList(settings.getHost(), settings.getUser(), settings.getPassword(), settings.getDomain());
          slMap.put(settings.getHost(), serverList);
        }
        ConnectionInformation connectionInfo = new ConnectionInformation();
        connectionInfo.setHost(settings.getHost());
        connectionInfo.setDomain(settings.getDomain());
        // The lookup runs on every connect, so a ProgId the host doesn't know fails here, before
        // connect.
        connectionInfo.setClsid(serverList.getClsIdFromProgId(settings.getProgId()));
        connectionInfo.setProgId(settings.getProgId());
        connectionInfo.setUser(settings.getUser());
        connectionInfo.setPassword(settings.getPassword());
        Server server = new Server(connectionInfo, executor);
        server.connect();
        return server;
    }
}
