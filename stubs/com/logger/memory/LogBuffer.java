/*
 * Stand-in for the in-memory log buffer library that the app starts in MyApplication (called
 * through the obfuscated com.a.a.f in the first commit). A small working replacement: it keeps
 * each message, formatted by the LogFormat it was started with, for the given number of seconds,
 * and hands the lines out until they are cleared.
 */
package com.logger.memory;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.gartavio.core.LogFormat;
import com.gartavio.core.prefs.LogFormatStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LogBuffer {
    private static final List<String> lines = new ArrayList<>();
    private static final List<Long> times = new ArrayList<>();
    private static LogFormat format;
    private static long expiryMillis;
    private static String senderName = "";
    private static String deviceUuid = "";

    private LogBuffer() {
    }

    /**
     * The format is stored through LogFormatStore; a start without one uses the stored format.
     */
    public static synchronized void init(Context context, int expirySeconds, LogFormat logFormat) {
        if (logFormat != null) {
            LogFormatStore.saveFormat(context, logFormat);
        } else {
            logFormat = LogFormatStore.loadFormat(context);
        }
        format = logFormat;
        expiryMillis = expirySeconds * 1000L;
        senderName = context.getPackageName();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceUuid = androidId == null ? "" : androidId;
    }

    /**
     * Messages logged before init are not kept.
     */
    public static synchronized void log(String tag, String message) {
        if (format == null) {
            return;
        }
        long now = System.currentTimeMillis();
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        lines.add(format.formatLine("I", tag, message, timeStamp, senderName, Build.VERSION.RELEASE, deviceUuid));
        times.add(now);
        dropExpired(now);
    }

    /**
     * A copy of the kept lines, oldest first.
     */
    public static synchronized List<String> getLines() {
        dropExpired(System.currentTimeMillis());
        return new ArrayList<>(lines);
    }

    public static synchronized void clear() {
        lines.clear();
        times.clear();
    }

    private static void dropExpired(long now) {
        while (!times.isEmpty() && now - times.get(0) > expiryMillis) {
            times.remove(0);
            lines.remove(0);
        }
    }
}
