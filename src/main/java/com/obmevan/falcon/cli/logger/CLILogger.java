/*
 * Adapts the analyzer's Logger interface onto SLF4J, so the scan engine's messages show up in the
 * CLI's own log output. Each log overload delegates to a logMessage variant that picks the SLF4J
 * level.
 */
package com.obmevan.falcon.cli.logger;

import com.obmevan.analyzer.core.utils.Logger;

import org.slf4j.LoggerFactory;

public class CLILogger implements Logger {
    private static org.slf4j.Logger LOGGER = LoggerFactory.getLogger(CLILogger.class);
    void logMessage(String message, String severity) {
        // Matching is exact and case-sensitive: only INFO, WARN, TRACE and ERROR map to their own
        // levels.
        switch (severity) {
            case "INFO":
                LOGGER.info(message);
                break;
            case "WARN":
                LOGGER.warn(message);
                break;
            case "TRACE":
                LOGGER.trace(message);
                break;
            case "ERROR":
                LOGGER.error(message);
                break;
            // Any other severity, such as "DEBUG" or lowercase "info", logs at debug.
            default:
                LOGGER.debug(message);
                break;
        }
    }

    void logMessage(String message, String severity, Exception exception) {
        // Always logs at error with the stack trace, whatever severity was given.
        LOGGER.error(message, exception);
    }

    @Override
    public void log(String message, String severity) {
        logMessage(message,severity);
    }

    @Override
    public void log(String message, String severity, String detail) {
        // The detail argument is not logged; only message and severity are forwarded.
        logMessage(message,severity);
    }

    @Override
    public void log(String message, String severity, Exception exception) {
        logMessage(message,severity,exception);
    }
}
