/*
 * Stores the application context in a static field in onCreate; getContext returns null before
 * that has run.
 */
package com.daldavik.KORsing;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that take none (NetworkUtils, AudioCacheMap).
 */
public class KORsingApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
