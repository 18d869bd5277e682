/*
 * Callback contract for handing changed OPC DA item states to a listener.
 */
package iot.tmis.top.driver.opcda.services;

import cn.airiot.sdk.driver.DriverConfig;

import iot.tmis.top.driver.opcda.models.Config;

import java.util.Map;

import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;

public interface DataCallback {
    /**
     * Receives a device together with items mapped to their reported states.
     */
    void onChange(DriverConfig.Device<Config> device, Map<Item, ItemState> items);
}
