/*
 * Builds daemon threads for the driver's pool, each named from one shared counter.
 */
package iot.tmis.top.driver.opcda.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 驱动线程池的线程工厂
 */
public class ThreadFactoryImpl implements ThreadFactory {
    private final AtomicInteger counter = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        // Names run OpcDa-Pool-0, OpcDa-Pool-1 and so on, in creation order.
        Thread thread = new Thread(r, "OpcDa-Pool-" + counter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
