package iot.tmis.top.driver.opcda.services;

import cn.airiot.sdk.driver.data.model.Point;

/**
 * 设备数据采集器
 * <p>采集器应自行处理异常, 以免影响本工具正常运行</p>
 */
@FunctionalInterface
public interface DeviceDataCollector {
    /**
     * 接收数据
     * @param point 数据内容
     */
    void onCollect(Point point);
}
