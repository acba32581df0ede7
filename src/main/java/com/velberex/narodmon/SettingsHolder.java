/*
 * Mutable holder of a label, host, count and application context.
 */
package com.velberex.narodmon;

import android.content.Context;

public class SettingsHolder {
    public String label = "";
    public String host = "";
    public int count = 0;
    public Context appContext = null;

    SettingsHolder() {

    }
}
