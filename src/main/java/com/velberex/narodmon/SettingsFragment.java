/*
 * Builds the main settings screen. Most entries open NestedPrefActivity, and a "SCREEN" extra
 * selects which nested page it shows. The Mi Band entry either opens BluetoothScanActivity
 * directly or, when sending or showing is already on, shows a dialog to reconfigure or switch both
 * off. updateMiBandSummary derives that entry's summary and enabled state from Bluetooth LE
 * support and the stored flags. onPause snapshots the language, theme and bar-override values.
 * onResume compares them with the current ones and recreates the hosting PrefActivity when any has
 * changed, so the new look takes effect.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

public class SettingsFragment extends PreferenceFragment {
    private SharedPreferences prefs;
    private Context context;
    /**
     * These three snapshots are written in onPause. They start empty, and an empty snapshot is
     * skipped by the check in onResume, so the first resume never triggers a recreate.
     */
    private String savedLang = "";
    private String savedTheme = "";
    private String savedBarOverride = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Captured once here and shared by every click handler below; when it is null,
            // handlers start activities from the attached context instead.
            final Activity activity = getActivity();

            // The entries map to SCREEN values as follows: nestedList 0, nestedWidget 1,
            // nestedLocation 2, nestedView 3, nestedSensors 4, nestedTracks 5, nestedExtended 6.
            // Every listener follows this same launch pattern.
            Preference nestedListPref = findPreference("nestedList");
            if (nestedListPref != null) {
                nestedListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        i.putExtra("SCREEN", 0);
                        // prefer the hosting activity, fall back to the attached context
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        // Returning true marks the click as handled by this listener.
                        return true;
                    }
                });
            }

            Preference nestedLocationPref = findPreference("nestedLocation");
            if (nestedLocationPref!=null) {
                nestedLocationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        // This entry uses 2, not 1, even though it is wired up second; the value,
                        // not the order here, selects the page.
                        i.putExtra("SCREEN", 2);
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        return true;
                    }
                });
            }


            Preference nestedWidget = findPreference("nestedWidget");
            if (nestedWidget!=null) {
                nestedWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        i.putExtra("SCREEN", 1);
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        return true;
                    }
                });
            }


            Preference nestedSensors = findPreference("nestedSensors");
            if (nestedSensors != null) {
                nestedSensors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        i.putExtra("SCREEN", 4);
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        return true;
                    }
                });
            }

            Preference nestedView = findPreference("nestedView");
            if (nestedView!=null) {
                nestedView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        i.putExtra("SCREEN", 3);
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        return true;
                    }
                });
            }

            Preference nestedTracks = findPreference("nestedTracks");
            if (nestedTracks!=null) {
                nestedTracks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        i.putExtra("SCREEN", 5);
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        return true;
                    }
                });
            }

            Preference nestedExtended = findPreference("nestedExtended");
            if (nestedExtended!=null) {
                nestedExtended.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(context, NestedPrefActivity.class);
                        i.putExtra("SCREEN", 6);
                        if (activity!=null) {
                            activity.startActivity(i);
                        } else
                            context.startActivity(i);
                        return true;
                    }
                });
            }

            // Unlike the nested entries, this lookup is used without a null check.
            Preference dummyMi = findPreference("dummy_mi_band_key");
            dummyMi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With both sending and showing off, there is nothing to switch off, so the
                    // scan screen opens directly without a dialog.
                    if (!prefs.getBoolean("miband_enabled", false) && !prefs.getBoolean("mb2_show_sensors", false)) {
                        Intent i = new Intent(context.getApplicationContext(), BluetoothScanActivity.class);
                        if (activity != null) {
                            activity.startActivity(i);
                        } else {
                            context.startActivity(i);
                        }
                    } else {
                        try {
                            // The editor is created up front so the neutral button below can write
                            // both flags when it is pressed.
                            final SharedPreferences.Editor se = prefs.edit();
                            AlertDialog.Builder miDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                            miDialog.setTitle("Mi Band 2");
                            miDialog.setMessage(R.string.mbSwitchOff);
                            miDialog.setCancelable(true);
                            miDialog.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            miDialog.setPositiveButton(R.string.btnConfig, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(context.getApplicationContext(), BluetoothScanActivity.class);
                                    if (activity != null) {
                                        activity.startActivity(i);
                                    } else {
                                        context.startActivity(i);
                                    }
                                    // The flags are not changed on this path, so the refresh only
                                    // reflects the current values; onResume refreshes again after
                                    // the scan screen returns.
                                    updateMiBandSummary();
                                    dialog.dismiss();
                                }
                            });
                            miDialog.setNeutralButton(R.string.btnOff, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing both flags means the next tap on this entry goes
                                    // straight to the scan screen.
                                    se.putBoolean("miband_enabled", false);
                                    se.putBoolean("mb2_show_sensors", false);
                                    se.apply();
                                    updateMiBandSummary();
                                    dialog.dismiss();
                                }
                            });
                            miDialog.show();
                        } catch (Exception e) {
                            AppUtils.logMessage("Preferences", "exception on miband");
                        }
                    }
                    return true;
                }
            });
        }
        // Runs even when the setup above was skipped because context was null.
        AppUtils.saveActiveTime(prefs);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (context == null) {
            return;
        }
        View rootView = getView();
        if (rootView==null) {
            return;
        }
        // Applies the same theme-based divider colour and height as the other preference screens.
        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        if (lv!= null) {
            lv.setDivider(new ColorDrawable(AppUtils.getThemeColor(context, R.attr.div_color)));
            lv.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.pref_div_height));
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Keeps the application context rather than the activity, and the activity-specific parts
        // use getActivity instead.
        context = a.getApplicationContext();
    }

    private void updateMiBandSummary() {
        if (prefs == null)
            return;
        Resources res = getResources();
        Preference dummyMi = findPreference("dummy_mi_band_key");
        if (dummyMi != null) {
            // Starts as the not-compatible text, which is kept only when the device check below
            // fails.
            String prefSummary = context.getResources().getString(R.string.blDeviceNotCompatible);
            // Requires an API level above JELLY_BEAN_MR1 and the Bluetooth LE system feature;
            // otherwise the entry is disabled.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (prefs.getBoolean("miband_enabled", false)) {
                    // With miband_enabled on and no stored interval, the text reads the
                    // mbSendEnabled string, then "55", then the minute unit. Sending takes
                    // priority over show-only when both flags are set.
                    prefSummary = getResources().getString(R.string.mbSendEnabled) + " " + Integer.toString(prefs.getInt("mb2_send_interval", 55)) + " " + res.getString(R.string.spMinute);
                } else if (prefs.getBoolean("mb2_show_sensors", false)) {
                    prefSummary = getResources().getString(R.string.mbOnlyShow) + " " + Integer.toString(prefs.getInt("mb2_send_interval", 55)) + " " + res.getString(R.string.spMinute);
                } else
                    prefSummary = getResources().getString(R.string.mbSendDisabled);
                // Enabled on every supported device, whatever the flags say.
                dummyMi.setEnabled(true);
            } else {
                dummyMi.setEnabled(false);
            }
            dummyMi.setSummary(prefSummary);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (prefs == null) {
            return;
        }
        // Any non-empty snapshot that differs from its stored value triggers a restart. For
        // example, "en" saved at pause and "ru" stored after a nested screen changed it causes a
        // recreate. The host is assumed to be a PrefActivity.
        if ((!savedLang.isEmpty() && !savedLang.equals(prefs.getString("set_lang", ""))) ||
                (!savedTheme.isEmpty() && !savedTheme.equals(prefs.getString("app_theme", ""))) ||
                (!savedBarOverride.isEmpty() && !savedBarOverride.equals(prefs.getString("override_bar", "")))) {
            ((PrefActivity)getActivity()).recreateActivity();
        }
        // Refreshes the summary on each resume so flag changes made in BluetoothScanActivity show
        // up when returning.
        updateMiBandSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (prefs != null) {
            // Takes the snapshot before the user can open a nested screen and change these values
            // there.
            savedLang = prefs.getString("set_lang", "");
            savedTheme = prefs.getString("app_theme", "");
            savedBarOverride = prefs.getString("override_bar", "");
        }
    }

}
