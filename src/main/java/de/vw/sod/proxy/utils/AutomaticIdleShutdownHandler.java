/*
 * Ends the proxy after a configured time in which no data was relayed. The forwarders restart the
 * idle time with every chunk they hand on; a daemon thread checks it once a second and runs the
 * shutdown action when it has run out.
 */
package de.vw.sod.proxy.utils;

import java.util.logging.Logger;

/**
 * The single watcher of the idle time of the proxy.
 */
public final class AutomaticIdleShutdownHandler {

    /** The UpdateProxy logger */
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The one instance */
    private static final AutomaticIdleShutdownHandler INSTANCE = new AutomaticIdleShutdownHandler();
    /** The time in ms of the last relayed data, or of the start */
    private volatile long lastActivityMillis = System.currentTimeMillis();

    /**
     * Only the one instance is created.
     */
    private AutomaticIdleShutdownHandler() {
    }

    /**
     * Returns the one instance.
     * @return the instance
     */
    public static AutomaticIdleShutdownHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Starts watching the idle time.
     * @param maxIdleTime the idle time in seconds after which the proxy shuts down; 0 or below
     *        means no automatic shutdown
     * @param shutdownAction the action that shuts the proxy down
     */
    public void start(final int maxIdleTime, final Runnable shutdownAction) {
        if (maxIdleTime <= 0) {
            LOGGER.info("automatic idle shutdown is disabled");
            return;
        }
        restartIdleTime();
        final long maxIdleMillis = maxIdleTime * 1000L;
        Thread watcher = new Thread(() -> {
            while (System.currentTimeMillis() - lastActivityMillis < maxIdleMillis) {
                try {
                    Thread.sleep(Math.min(1000L, maxIdleMillis));
                } catch (InterruptedException e) {
                    return;
                }
            }
            LOGGER.info("no data relayed for " + maxIdleTime + " s: automatic shutdown");
            shutdownAction.run();
        }, "AutomaticIdleShutdown");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Restarts the idle time, as data was relayed.
     */
    public void restartIdleTime() {
        lastActivityMillis = System.currentTimeMillis();
    }
}
