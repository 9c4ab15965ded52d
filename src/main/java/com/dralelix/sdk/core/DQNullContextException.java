package com.dralelix.sdk.core;

/**
 * Exception occurred when setting up the {@link DQManagerListener} instance
 * with the missing app {@link android.content.Context}
 */
public class DQNullContextException extends Exception {
    /**
     * Fixed message; it carries no cause.
     */
    public DQNullContextException() {
        super("DraleLix SDK needs the application context ( hint: use getApplicationContext() )");
    }
}
