package com.solnevel.ios13.util;

/**
 * The private constructor leaves INSTANCE as the only instance.
 */
public final class DebugLogger {
    public static final DebugLogger INSTANCE = new DebugLogger();

    private DebugLogger() {
    }

    // Logging is disabled; calls are no-ops.
    public final void log(String tag, String msg) {
    }
}
