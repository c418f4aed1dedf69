package com.cydevia.platform.jobs;

/**
 * Log of a running job.
 */
public interface ILogger {

    boolean isWarnEnabled();

    void warn(String message);
}
