/*
 * One instance per process, made when the class loads, holds the Application given to
 * setApplication, and the field is null until that call.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.Application;

/**
 * Holds the application that the moment part runs in.
 */
public class TdsActivityManager {
    private static final TdsActivityManager INSTANCE = new TdsActivityManager();

    private Application application;

    public static TdsActivityManager getInstance() {
        return INSTANCE;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
