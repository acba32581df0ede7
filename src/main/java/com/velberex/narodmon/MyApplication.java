/*
 * Initializes the LogBuffer once at process start with the application context and a
 * LabelFormatter.
 */
package com.velberex.narodmon;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        com.logger.memory.LogBuffer.init(this, 18000, new LabelFormatter(this));
    }
}
