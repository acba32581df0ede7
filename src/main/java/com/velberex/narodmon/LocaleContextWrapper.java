/*
 * Builds a context whose resources use the language chosen in the "set_lang" preference.
 * Activities pass their base context through wrap in attachBaseContext. The values "def" and "0",
 * as well as a missing preference, keep the system language.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String localeToSwitchTo = prefs.getString("set_lang","def");
        if (localeToSwitchTo.equals("def")||localeToSwitchTo.equals("0")) {
            return new LocaleContextWrapper(context);
        }

        Configuration resourcesConfiguration = context.getResources().getConfiguration();

        // An empty value skips every locale change and wraps the original context.
        if (!(localeToSwitchTo.equals(""))){
            Locale mLocale = new Locale(localeToSwitchTo);
            // This also changes the JVM-wide default locale, which affects later Locale.getDefault
            // callers such as the Geocoder in AddressHelper.
            Locale.setDefault(mLocale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocaleApi24(resourcesConfiguration, mLocale);
            } else {
                setLegacyLocale(resourcesConfiguration, mLocale);
            }
            // From API 17 on, the changed configuration goes into a new context that replaces the
            // one being wrapped. Older versions instead update the existing resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                context = context.createConfigurationContext(resourcesConfiguration);
            }
            else context.getResources().updateConfiguration(resourcesConfiguration, context.getResources().getDisplayMetrics());
        }

        return new LocaleContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    private static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void setLocaleApi24(Configuration config, Locale locale) {
        config.setLocale(locale);
    }
}
