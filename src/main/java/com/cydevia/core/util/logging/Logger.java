package com.cydevia.core.util.logging;

import org.apache.log4j.Level;

/**
 * Thin wrapper over a log4j logger.
 */
public class Logger {

    private static final String FQCN = Logger.class.getName();

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    /**
     * Logs under the class of the given object.
     */
    public static Logger getLogger(Object obj) {
        return getLogger(obj.getClass());
    }

    public void warn(String message) {
        log.log(FQCN, Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        log.log(FQCN, Level.WARN, message, t);
    }

    public void error(String message, Throwable t) {
        log.log(FQCN, Level.ERROR, message, t);
    }
}
