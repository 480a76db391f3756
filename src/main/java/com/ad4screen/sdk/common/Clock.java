/*
 * Singleton that returns a new Date of the current time on each call; EventTracker stamps its
 * events with it.
 */
package com.ad4screen.sdk.common;

import java.util.Date;

public final class Clock {

    private static final Clock INSTANCE = new Clock();

    public static Clock getInstance() {
        return INSTANCE;
    }

    public Date getCurrentDate() {
        return new Date();
    }
}
