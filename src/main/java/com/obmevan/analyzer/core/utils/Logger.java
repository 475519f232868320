/*
 * Receives messages tagged with a severity string, optionally with detail text or an exception.
 */
package com.obmevan.analyzer.core.utils;

public interface Logger {
    void log(String message, String severity);

    void log(String message, String severity, String detail);

    void log(String message, String severity, Exception exception);
}
