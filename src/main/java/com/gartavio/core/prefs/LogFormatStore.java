/*
 * Persists a LogFormat as a Gson JSON string under one key in the private
 * "com.gartavio:SharedPreference" store, and reads it back. saveFormat and loadFormat share that
 * key. Loading falls back to a LogFormat built from the context when nothing usable is stored.
 */
package com.gartavio.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.gartavio.core.LogFormat;

public class LogFormatStore
{

  private static final double BYTES_PER_MB = Math.pow(1024, 2);

  public static void saveFormat(final Context context, final LogFormat format)
  {
    final SharedPreferences.Editor editor = getEditor(context);
    editor.putString("com.gartavio:LogFormat", new GsonBuilder().create().toJson(format));
    // apply() writes to disk asynchronously, so saveFormat returns before the write completes.
    editor.apply();
  }

  public static LogFormat loadFormat(final Context context)
  {
    final SharedPreferences prefs = getPrefs(context);
    final String        format = prefs.getString("com.gartavio:LogFormat", null);

    if (format == null) {
      return new LogFormat(context);
    }

    final LogFormat model = new GsonBuilder().create().fromJson(format, LogFormat.class);

    // Gson returns null for an empty JSON string, so a stored empty value also falls back to the
    // default format instead of returning null.
    return model == null ? new LogFormat(context) : model;
  }

  private static SharedPreferences getPrefs(final Context context)
  {
    return context.getSharedPreferences("com.gartavio:SharedPreference", Context.MODE_PRIVATE);
  }

  private static SharedPreferences.Editor getEditor(final Context context)
  {
    return getPrefs(context).edit();
  }

}
