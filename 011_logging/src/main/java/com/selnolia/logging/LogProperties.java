package com.selnolia.logging;

/**
 * Defaults of the logging switches that AppenderUtil.checkLogSystemProperties() reads from the
 * system properties selnolia.log.redirectSystemOut and selnolia.log.console.
 */
public class LogProperties {
    public static final Boolean DEFAULT_REDIRECT_SYSTEM_OUT = Boolean.FALSE;
    public static final Boolean DEFAULT_LOG_TO_CONSOLE = Boolean.FALSE;
}
