package com.gartavio.core;

import android.content.Context;

/**
 * The format of one log line, from its level, tag, message, time and the device that writes it.
 * Subclasses override formatLine; LogFormatStore keeps a format as JSON, so it holds no Context.
 */
public class LogFormat {

    public LogFormat(Context context) {
    }

    /**
     * The default line keeps every part, for example
     * "2019-01-23 18:05:01 | com.velberex.narodmon | 8.1.0 | 1a2b | I/HttpService: onCreate".
     */
    public String formatLine(String level, String tag, String message, String timeStamp, String senderName,
                             String osVersion, String deviceUuid) {
        return timeStamp + " | " + senderName + " | " + osVersion + " | " + deviceUuid + " | "
                + level + "/" + tag + ": " + message;
    }
}
