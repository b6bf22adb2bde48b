/*
 * Holds an immutable time range in milliseconds and a type tag, with null stored as "op". isEnding
 * matches "ed" or "ending", ignoring case.
 */
package com.lanbelio.app;

public class SkipInterval {
    public final long startMs;
    public final long endMs;
    public final String type;

    public SkipInterval(long startMs, long endMs, String type) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.type = type == null ? "op" : type;
    }

    public boolean isEnding() {
        return "ed".equalsIgnoreCase(type) || "ending".equalsIgnoreCase(type);
    }
}
