package com.ixtavio.cmn.an.log;

import common.log.core.LogLevel;
import common.log.core.Logger;

/**
 * Log helper of the ad adapters: every line goes through the project's one Logger.
 */
public final class LogUtil {
    /**
     * Created once at debug level; every method below writes through this one instance.
     */
    private static final Logger LOGGER = new Logger(LogLevel.LEVEL_DEBUG, "mobad");

    private LogUtil() {
    }

    public static void debug(String tag, String msg) {
        LOGGER.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        LOGGER.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LOGGER.warn(tag, msg);
    }
}
