/*
 * Builds one of seven settings screens, chosen by the SCREEN argument, from XML preference
 * resources. It attaches click handlers to the preferences that need dialogs, scheduled work or
 * other activities, and keeps every visible summary in step with the default SharedPreferences.
 * The handlers and updateSummaries share the context, prefs and locationUpdating fields. onAttach
 * must store the context before onCreate runs; if it is null, no handlers are wired and prefs
 * stays null. While the fragment is resumed it listens for preference changes. Theme, language and
 * bar edits rebuild the activity, non-vip track server edits are reverted, and any other edit
 * refreshes the summaries and raises the static settingsChanged flag.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The fragment is its own change listener, but only between onResume and onPause, so edits made
 * while it is paused reach the summaries only through the refresh in onResume.
 */
public class PreferenceSettingsFragment extends PreferenceFragment 
							implements OnSharedPreferenceChangeListener {

	/**
	 * Selects which XML screen onCreate inflates, from 0 to 6. It stays 0, the main list, when no
	 * arguments are given, and any other number inflates nothing.
	 */
	private int screenIndex;
	/**
	 * Stored by onAttach, which the framework calls before onCreate. Every handler and dialog
	 * below uses it, and onCreate skips all wiring while it is null.
	 */
	private Context context;
	/**
	 * Default shared preferences. This stays null when context was null in onCreate, and then
	 * updateSummaries returns at once and no change listener is registered.
	 */
	private SharedPreferences prefs;
	/**
	 * Set by a manual address refresh and cleared by the default branch of
	 * onSharedPreferenceChanged. While it is true, the address summary shows the updating text and
	 * further refresh clicks are ignored.
	 */
	private boolean locationUpdating = false;
	/**
	 * Kept as a field because its own click listener reads its checked state.
	 */
	private CheckBoxPreference sensorsCheckBox;
	/**
	 * Static, so it is shared by every instance of this fragment. It is set to true on any
	 * ordinary preference change and is never reset in this class.
	 */
	public static boolean settingsChanged = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Bundle args = getArguments();
	    if (args != null) {
	        // A missing SCREEN key also falls back to 0.
	        screenIndex = args.getInt("SCREEN", 0);
	    }

	    // Each screen inflates different keys, and findPreference returns null for keys that are
	    // not on the current screen. That is why each handler below is wired behind a null check.
	    switch(screenIndex) {
	        case 0: // main
	            addPreferencesFromResource(R.xml.pref_list);
	            break;
	        case 1: // widget
	            addPreferencesFromResource(R.xml.pref_widget);
	            break;
	        case 2: // location
	            addPreferencesFromResource(R.xml.pref_location);
	            break;
	        case 3: // view
	            addPreferencesFromResource(R.xml.pref_view);
	            // The save and restore preferences are appended to the view screen only when a
	            // context exists and AppUtils.isPlayServicesAvailable returns true.
	            if (context != null) {
	            	if (AppUtils.isPlayServicesAvailable(context)) 	{
	            		addPreferencesFromResource(R.xml.pref_restore_save_settings);
	            	}
	            }
	            break;
	        case 4: // sensors
	            addPreferencesFromResource(R.xml.pref_sensors);
	            break;
	        case 5: // track
	            addPreferencesFromResource(R.xml.pref_track);
	            break;
	        case 6: // extend
	            addPreferencesFromResource(R.xml.pref_extend);
	            break;
	    }
	    if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Records the active time through AppUtils each time a settings screen is created with
            // a context.
            AppUtils.saveActiveTime(prefs);

            locationUpdating = false;

            // Null on every screen that lacks this key. The listener below is then skipped.
            sensorsCheckBox = (CheckBoxPreference) findPreference("send_internal_sensors");

            EditTextPreference deviceNamePref = (EditTextPreference) findPreference("deviceName");

            Preference locAdrPref = findPreference("loc_adr");
	    if (locAdrPref != null) {
			locAdrPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					// With location_enable turned off (it defaults to on), a click opens a dialog
					// for typing the address by hand instead of starting an automatic refresh.
					if (!prefs.getBoolean("location_enable", true)) {
						try {
							final AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(
									R.string.spLocationManualDialogTitle);

							final EditText input = new EditText(context);
							input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							input.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT));
							// Prefills the field with the stored address, or an empty field when
							// none is stored.
							input.setText(prefs.getString("location_adr", ""));
							builder.setView(input);
							builder.setIcon(R.mipmap.deficon1);
							builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String newValue = input.getText().toString();
									SharedPreferences.Editor ed = prefs.edit();
									ed.putString("location_adr", newValue);
									// On OK the RequestSender cache is cleared, and then the typed
									// text replaces location_adr when the edit is applied.
									RequestSender.clearCache(context);
									ed.apply();

								}
							});
							builder.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							// show() has its own catch so that a failure to display only logs. The
							// outer catch covers building the dialog.
							try {
								builder.show();
							} catch (Exception e) {
								AppUtils.logMessage("Pref", "error show address dialog");
							}
						} catch (Exception e) {
							AppUtils.logMessage("Preferences", "exception on addr");
						}
						// Returning here means the manual branch never falls through to the
						// automatic refresh below.
						return true;
					}
					long lastClick = prefs.getLong("loc_click", 0);
					Context ce = context;
					// Debounce: a refresh starts only if none is running in this fragment and more
					// than 5000 ms have passed since loc_click. Example: last click at t=1000 ms
					// and a new click at t=5500 ms give 4500 ms, which is not over 5000, so
					// nothing happens.
					if (!locationUpdating && (System.currentTimeMillis() - lastClick) > 5000) {
						// Blocks repeated refreshes in this fragment until another preference
						// change clears the flag.
						locationUpdating = true;

						// One batch zeroes the stored check and scan timestamps, empties the last
						// wifi and cell strings, sets the two request flags and applies
						// WifiCellScanner's own reset, all committed by a single apply.
						SharedPreferences.Editor ed = prefs.edit();
						ed.putLong("loc_click", System.currentTimeMillis());
						ed.putLong("last_wifi_check", 0);
						ed.putLong("last_loc_check", 0);
						ed.putLong("last_wifi_scan", 0);
						ed.putString("last_wifi", "");
						ed.putString("last_cells", "");
						ed.putBoolean("pref_need_send_location", true);
						ed.putBoolean("get_address", true);
						WifiCellScanner.resetWifiScanTime(ed);

						ed.apply();

						AppUtils.showToast(ce, getResources().getString(R.string.mpLocationUpdateToast));
						// Started after apply, whose in-memory update is immediate, so the service
						// reads the reset values.
						GoogleLocation.startLocationService(ce);

						updateSummaries();
					}
					return true;
				}
			});
	    }

            Preference overrideBarPref = findPreference("override_bar");
            if (overrideBarPref != null) {
                overrideBarPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        try {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                                            getActivity(),
                                                            R.style.MyDialogTheme);
                            builder.setTitle(R.string.spBarColorTitle);
                            // Item 0 is the standard bar and item 1 the custom one. A checked
                            // index of -1 preselects neither.
                            builder.setSingleChoiceItems(new String[]{context.getResources().getString(
                                                    R.string.spBarStandart),
                                                   context.getResources().getString(
                                                    R.string.spBarCustom)}, -1,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            SharedPreferences.Editor ed = prefs.edit();

                                            // Standard: stores "false" and rebuilds the hosting
                                            // activity, which must be a NestedPrefActivity for the
                                            // cast to hold.
                                            if (which == 0) {
                                                ed.putString("override_bar", "false");
                                                ed.apply();
                                                updateSummaries();
                                                ((NestedPrefActivity) getActivity()).recreateActivity();
                                            }
                                            // Custom: stores "true" and opens the color picker
                                            // with request code 3. The picker receives the current
                                            // bar_color, or 0 when it is unset.
                                            if (which == 1) {
                                                ed.putString("override_bar", "true");
                                                ed.apply();
                                                Intent i = new Intent(context, ColorPickerActivity.class);
                                                i.putExtra("bar_color", true);
                                                i.putExtra("color", prefs.getInt("bar_color", 0));
                                                startActivityForResult(i, 3);
                                                updateSummaries();
                                            }
                                            dialog.dismiss();
                                        }
                                    });

                            builder.show();
                         } catch (Exception ignored) {
                             AppUtils.logMessage("Preferences", "exception on bar color");
                         }
                         // Returning false lets the preference's own click handling continue after
                         // the dialog is shown.
                         return false;
                    }
                });
            }

	    if (sensorsCheckBox != null) {
			sensorsCheckBox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					// The framework toggles a checkbox before calling this listener, so isChecked
					// is the new state. This branch runs only when the user turns sending on.
					if (sensorsCheckBox.isChecked()) {
						SharedPreferences.Editor ed = prefs.edit();
						// Registration is scheduled only when SensorHelper.isNewMac returns false
						// for the current UUID hash. Otherwise the click changes nothing here.
						if (!SensorHelper.isNewMac(prefs, AppUtils.getUuidHash(context))) {
							ed.putInt("reg_count", 1);
							ed.apply();

							// send once
							Intent repeat = new Intent(context, SimpleWidgetClass.class);
							repeat.setAction("REG_DEVICE");
							repeat.putExtra("mac", AppUtils.getUuidHash(context));
							// Targets the REG_DEVICE action of SimpleWidgetClass with the hash as
							// the mac extra. Setting an alarm with an equal pending intent
							// replaces the earlier alarm instead of adding one.
							PendingIntent pi = PendingIntent.getBroadcast(context, 0, repeat, 0);
							AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							if (am != null) {
							    // setAndAllowWhileIdle exists from API 23 and lets the alarm fire
							    // in idle mode. Older versions use plain set. Both wake the device
							    // about 70000 ms, 70 seconds, after the click.
							    if (Build.VERSION.SDK_INT > 22) {
                                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 70000, pi);
                                } else {
                                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 70000, pi);
                                }
								AppUtils.logMessage("PrefFragment", "SetWake 70000 ms to REG_DEVICE");
							} else {
								AppUtils.logMessage("PrefFragment", "alarmManager is null!");
							}

							// reg_count was already applied above; these three flags are applied
							// in a second apply on the same editor.
							ed.putBoolean("first_data_send", true);
							ed.putBoolean("is_screen_send", false);
							ed.putBoolean("is_wifi_send", false);

							ed.apply();

							try {
								final AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity(),
										R.style.MyDialogTheme);
								builder.setTitle(R.string.LegacyCmdDialogTitle);
								builder.setMessage(R.string.spSendSensorMessage);
								builder.setCancelable(true);
								builder.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.show();
							} catch (Exception ignored) {
								AppUtils.logMessage("Preferences", "exception on sensors dialog");
							}


						}
					}
					// Returning false lets the rest of the preference's click handling run.
					return false;
				}
			});
	    }

            if (deviceNamePref != null) {
                deviceNamePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // The flag is set as soon as the name editor is opened, even if the user
                        // then cancels it.
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("first_data_send", true);
                        ed.apply();

                       return false;
                    }
                });
            }

            Preference morningPref = findPreference("morning_dummy_sensor");
            if (morningPref != null) {
                morningPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        Intent i = new Intent(context, PrefMorningActivity.class);
                        // The activity receives the extra morning with the value 1.
                        i.putExtra("morning", 1);
                        startActivity(i);
                    return true;
                    }
                });
            }

            Preference imeiPref = findPreference("imei_dummy");
            if (imeiPref != null) {
                imeiPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        try {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getActivity(),
                                    R.style.MyDialogTheme);

                            builder.setTitle(R.string.spFindEnterIMEI);
                            builder.setMessage(
                                    R.string.spFindMessageIMEI);
                            builder.setCancelable(false);

                            final EditText input = new EditText(context);
                            input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                            input.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT));
                            // This call replaces the input type set a few lines above, so the
                            // field accepts digits.
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            input.setText(prefs.getString("imei", ""));

                            builder.setView(input);

                            builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newValue = input.getText().toString();
                                    // Accepts 13 to 16 characters. Example: a 15-digit entry is
                                    // stored, while a 12-digit one only shows the wrong-value
                                    // toast and leaves imei unchanged.
                                    if (newValue.isEmpty() || newValue.length() < 13 || newValue.length() > 16) {
                                        AppUtils.showToast(context, getResources().getString(R.string.spFindWrongImei));
                                        return;
                                    }
                                    prefs.edit().putString("imei", newValue).apply();
                                    dialog.dismiss();
                                }
                            });

                            // The neutral button stores an empty string, which updateSummaries
                            // shows as the empty-state summary.
                            builder.setNeutralButton(R.string.imDelete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putString("imei", "").apply();
                                    dialog.dismiss();

                                }
                            });

                            builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                            builder.show();
                        } catch (Exception ignored) {
                            AppUtils.logMessage("Preferences", "exception on imei");
                        }
                        return true;
                    }
                });
            }

// settings save/restore
            Preference saveKeyPref = findPreference("dummy_save_key");
            if (saveKeyPref != null) {
                saveKeyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Only users with the vip flag reach the save call. Everyone else sees the
                        // vip-only dialog.
                        if (prefs.getBoolean("vip", false)) {
                            String userKey = prefs.getString("login", "");
                            if (!userKey.isEmpty()) {

                                // A missing my_uid reads as 0, becomes the string "0" and blanks
                                // the key.
                                String uid = Integer.toString(prefs.getInt("my_uid", 0));
                                if (!uid.equals("0")) {
                                    // The key is AppUtils.md5Hex of uid, login and uid joined
                                    // together. Example: uid 42 and login "abc" hash the string
                                    // "42abc42".
                                    userKey = AppUtils.md5Hex(uid + userKey + uid);
                                } else {
                                    userKey = "";
                                }
                            }
                            // An empty key, from a missing login or a missing uid, shows the info
                            // dialog instead of calling UserHelper.
                            if (!userKey.isEmpty()) {
                                UserHelper.saveSettings(context, userKey);
                            } else {
                                try {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                                                            getActivity(),
                                                            R.style.MyDialogTheme);

                                    builder.setTitle(R.string.spSaveSettingsTitle);
                                    builder.setMessage(R.string.saveInfo);
                                    builder.setCancelable(true);

                                    builder.setPositiveButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });


                                     builder.show();
                                } catch (Exception ignored) {
                                    AppUtils.logMessage("Preferences", "exception on saveinfo");

                                }
                            }
                        } else {
                            try {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity(),
                                        R.style.MyDialogTheme);

                                builder.setTitle(R.string.spSaveSettingsTitle);
                                builder.setMessage(R.string.fbOnlyForVip);
                                builder.setCancelable(true);

                                builder.setPositiveButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            } catch (Exception ignored) {
                                AppUtils.logMessage("Preferences", "exception on saveinfo");

                            }

                        }
                        // Returning false lets the preference's own click handling continue.
                        return false;
                    }
                });
            }

            Preference restoreKeyPref = findPreference("dummy_restore_key");
            if (restoreKeyPref != null) {
                restoreKeyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same gate and key derivation as the save handler, but the key is passed
                        // to UserHelper.restoreSettings.
                        if (prefs.getBoolean("vip", false)) {
                            String userKey = prefs.getString("login", "");
                            if (!userKey.isEmpty()) {

                                String uid = Integer.toString(prefs.getInt("my_uid", 0));
                                if (!uid.equals("0")) {
                                    userKey = AppUtils.md5Hex(uid + userKey + uid);
                                } else {
                                    userKey = "";
                                }
                            }
                            if (!userKey.isEmpty()) {
                                UserHelper.restoreSettings(context, userKey);

                            } else {
                                try {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity(),
                                        R.style.MyDialogTheme);

                                    builder.setTitle(R.string.spSaveSettingsTitle);
                                    builder.setMessage(R.string.saveInfo);
                                    builder.setCancelable(true);

                                    builder.setPositiveButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });


                                    builder.show();
                                } catch (Exception ignored) {
                                    AppUtils.logMessage("Preferences", "exception on restoreinfo");

                                }
                            }
                        } else {
                            try {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity(),
                                        R.style.MyDialogTheme);

                                builder.setTitle(R.string.spSaveSettingsTitle);
                                builder.setMessage(R.string.fbOnlyForVip);
                                builder.setCancelable(true);

                                builder.setPositiveButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            } catch (Exception ignored) {
                                AppUtils.logMessage("Preferences", "exception on saveinfo");

                            }

                        }
                        return false;
                    }
                });
            }

//mi band
            Preference miBandPref = findPreference("dummy_mi_band_key");
            if (miBandPref != null) {
                miBandPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // With the band off, a click goes straight to the bluetooth scan screen.
                        // With it on, a dialog offers cancel, configure or switch off.
                        if (!prefs.getBoolean("miband_enabled", false)) {
                            Intent intent = new Intent(context.getApplicationContext(), BluetoothScanActivity.class);
                            startActivity(intent);
                        } else {
                            try {
                                // The editor is created before the dialog but is applied only if
                                // the switch-off button is chosen.
                                final SharedPreferences.Editor ed = prefs.edit();
                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity(),
                                        R.style.MyDialogTheme);

                                builder.setTitle("Mi Band 2");
                                builder.setMessage(R.string.mbSwitchOff);
                                builder.setCancelable(true);

                                builder.setPositiveButton(R.string.btnCancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNeutralButton(R.string.btnConfig,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(context.getApplicationContext(), BluetoothScanActivity.class);
                                                startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.setNegativeButton(R.string.btnOff,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clears only miband_enabled. The summary is
                                                // refreshed through the change listener while it is
                                                // registered.
                                                ed.putBoolean("miband_enabled", false);
                                                ed.apply();
                                                dialog.dismiss();
                                            }
                                        }
                                );

                                builder.show();
                            } catch (Exception ignored) {
                                AppUtils.logMessage("Preferences", "exception on miband");
                            }
                        }
                        return true;
                    }
                });
            }
	    } // context check
	    // Also runs when context was null, and then returns at once because prefs is null.
	    updateSummaries();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Styles the list dividers from the div_color theme attribute and the pref_div_height
		// dimension. getView is checked because a fragment without a view returns null.
		if (context != null) {
			View view = getView();
			if (view != null) {
				ListView lv = (ListView) view.findViewById(android.R.id.list);
				if (lv != null) {
					lv.setDivider(new ColorDrawable(AppUtils.getThemeColor(context, R.attr.div_color)));
					lv.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.pref_div_height));
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stores the context for onCreate and the handlers, since the platform calls onAttach
		// first.
		this.context = context;
	}

	@Override
	public void onAttach(Activity activity) {
//for api < 23
		super.onAttach(activity);
		// Stores the same reference as the Context overload, so whichever overload runs, context
		// is set before onCreate.
		this.context = activity;
	}

	/**
	 * Rewrites the summary of each known preference found on the current screen. Out-of-range
	 * numbers, an empty device name and an unknown language code are written back to prefs. Keys
	 * that are absent, or of another preference type, are skipped through null and instanceof
	 * checks.
	 */
	private void updateSummaries() {
		if (prefs == null) {
			return;
		}
		Resources res = getResources();

        Preference locAdrPref = findPreference("loc_adr");
        if (locAdrPref != null) {
            String loc_adr = prefs.getString("location_adr", "");
            // While a manual refresh is running, the updating text is shown instead of the stored
            // address. An empty address shows its own empty-state text.
            if (locationUpdating) {
                locAdrPref.setSummary(R.string.pfUpdating);
            } else {
                if (loc_adr.equals("")) {
                    locAdrPref.setSummary(R.string.spAddressEmpty);
                } else {
                    locAdrPref.setSummary(loc_adr);
                }
            }
        }

		Preference sensorsPref = findPreference("send_internal_sensors");
		if (sensorsPref instanceof CheckBoxPreference) {
			CheckBoxPreference cb = (CheckBoxPreference) sensorsPref;
			// Both sensor entries are re-enabled on every refresh.
			cb.setEnabled(true);
		}

		Preference nameSensorsPref = findPreference("deviceName");
		if (nameSensorsPref instanceof EditTextPreference) {
			EditTextPreference cb = (EditTextPreference) nameSensorsPref;
			cb.setEnabled(true);
		}

		Preference widgetTimePref = findPreference("int_updateWidgetPeriod");
		if (widgetTimePref instanceof NumberPicker5) {
			NumberPicker5 wtp = (NumberPicker5) widgetTimePref;
			int i = prefs.getInt("int_updateWidgetPeriod", 15);
			// A stored value below 5 is overwritten in prefs. An unset key reads as 15.
			if (i < 5) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("int_updateWidgetPeriod", 15);
				ed.apply();
				i = 5;
			}
			wtp.setSummary(Integer.toString(i) + " " + res.getString(R.string.spMinuteWarn));
		}

		Preference sensorsIntPref = findPreference("send_sensors_interval");
		if (sensorsIntPref instanceof NumberPicker5) {
			 NumberPicker5 wtp = (NumberPicker5) sensorsIntPref;
			 int i = prefs.getInt("send_sensors_interval", 15);
			 // Same rule as the widget period: a value below 5 is overwritten, and an unset key
			 // reads as 15.
			 if (i < 5) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("send_sensors_interval", 15);
				ed.apply();
				i = 5;
			 }
			 wtp.setSummary(Integer.toString(i) + " " + res.getString(R.string.spMinute));
		}

		Preference locTimePref = findPreference("int_updateLocationTime");
		if (locTimePref instanceof NumberPicker5) {
			NumberPicker5 ltp = (NumberPicker5) locTimePref;
			int i = prefs.getInt("int_updateLocationTime", 60);
			// The lower bound depends on this flag and on vip. Non-vip users have a bound of 60
			// when this flag is set and 15 when it is not. Vip users have a bound of 5 in both
			// cases. A stored value below the bound is overwritten.
			if (prefs.getBoolean("use_Yandex", false)) {
				if (!prefs.getBoolean("vip", false)) {
					if (i < 60) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("int_updateLocationTime", 60);
						ed.apply();
						i = 60;
					}
				} else {
					if (i <5) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("int_updateLocationTime", 60);
						ed.apply();
						i = 5;
					}
				}
			} else {
				if (!prefs.getBoolean("vip", false)) {
					if (i < 15) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("int_updateLocationTime", 15);
						ed.apply();
						i = 15;
					}
				} else {
					if (i <5) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("int_updateLocationTime", 15);
						ed.apply();
						i = 5;
					}
				}
			}

			String summary = Integer.toString(i) + " " + res.getString(R.string.spMinute);
			// A last_loc_check of 0, meaning never checked or reset by a manual refresh, adds no
			// age. Otherwise AppUtils.timeSince supplies an amount and a unit resource that are
			// appended in brackets with the ago text.
			Long LocUpdate = prefs.getLong("last_loc_check", 0);
			if (LocUpdate != 0) {
				AppUtils.TimeAgoText ago = AppUtils.timeSince(LocUpdate);
				summary += " (" + Integer.toString(ago.amount) + " "
						+ getResources().getString(ago.textResId) + " "
						+ getResources().getString(R.string.paAgo) + ")";
			}
			ltp.setSummary(summary);
		}

		Preference startPagePref = findPreference("start_page");
		if (startPagePref instanceof ListPreference) {
			ListPreference slist = (ListPreference) startPagePref;
			String sp;
			// An unset key reads as stLast. A value matching no case leaves the summary unchanged.
			sp = prefs.getString("start_page", "stLast");
			switch (sp) {
				case "stPanel": {
					slist.setSummary(R.string.spStartPageSelPanel);
					break;
				}
				case "stAll": {
					slist.setSummary(R.string.spStartPageSelAll);
					break;
				}
				case "stMy": {
					slist.setSummary(R.string.spStartPageSelMy);
					break;
				}
				case "stFav": {
					slist.setSummary(R.string.spStartPageSelFav);
					break;
				}
				case "stDev": {
					slist.setSummary(R.string.spStartPageSelDev);
					break;
				}
				case "stLast": {
					slist.setSummary(R.string.spStartPageSelLast);
					break;
				}
			}
		}

        Preference overridePref = findPreference("override_bar");
        if (overridePref != null) {
            String sp;
            // Reads the string written by the bar color handler. Any other value leaves the
            // summary as it is.
            sp = prefs.getString("override_bar", "false");
            switch (sp) {
                case "false": {
                    overridePref.setSummary(R.string.spBarStandart);
                    break;
                }
                case "true": {
                    overridePref.setSummary(R.string.spBarCustom);
                    break;
                }
            }
        }

		Preference themesPref = findPreference("app_theme");
		if (themesPref instanceof ListPreference) {
			ListPreference tlist = (ListPreference) themesPref;
			String sp;
			// An unset key reads as def. Codes that match no case leave the summary unchanged.
			sp = prefs.getString("app_theme", "def");
			switch (sp) {
				case "def": {
					tlist.setSummary(R.string.spThemeDefault);
					break;
				}
				case "bb": {
					tlist.setSummary(R.string.spThemeBB);
					break;
				}
				case "bg": {
					tlist.setSummary(R.string.spThemeBG);
					break;
				}
				case "br": {
					tlist.setSummary(R.string.spThemeBR);
					break;
				}
				case "dk": {
					tlist.setSummary(R.string.spThemeDK);
					break;
				}
				case "bo": {
					tlist.setSummary(R.string.spThemeBO);
					break;
				}
				case "bw": {
					tlist.setSummary(R.string.spThemeBlackWhite);
					break;
				}
			}
		}

		Preference maxDevicesPref = findPreference("int_device_count");
		if (maxDevicesPref instanceof NumberPickerClass150) {
			NumberPickerClass150 mdp = (NumberPickerClass150) maxDevicesPref;
			// A value above 50 is capped at 50 and written back. An unset key reads as 20, and
			// there is no lower bound.
			int mds = prefs.getInt("int_device_count", 20);
			if (mds > 50) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("int_device_count", 50);
				ed.apply();
				mds = 50;
			}
			mdp.setSummary(Integer.toString(mds));
		}

		Preference roundPref = findPreference("round_value_widget");
		if (roundPref instanceof ListPreference) {
			ListPreference round = (ListPreference) roundPref;
			// Widget rounding defaults to "0". Both "0" and any unmatched value show the automatic
			// label.
			String sp = prefs.getString("round_value_widget", "0");
			switch (sp) {
				case "0": {
					round.setSummary(res.getString(R.string.spRoundValueAuto));
					break;
				}
				case "1": {
					round.setSummary(res.getString(R.string.spRoundValue2dig));
					break;
				}
				case "2": {
					round.setSummary(res.getString(R.string.spRoundValue1dig));
					break;
				}
				case "3": {
					round.setSummary(res.getString(R.string.spRoundValueNum));
					break;
				}
				default: {
					round.setSummary(res.getString(R.string.spRoundValueAuto));
					break;
				}
			}
		}

		Preference roundListPref = findPreference("round_value_list");
		if (roundListPref instanceof ListPreference) {
			ListPreference round = (ListPreference) roundListPref;
			// List rounding defaults to "4" rather than "0". Both "4" and any unmatched value show
			// the automatic label, and "0" falls to the default case.
			String sp = prefs.getString("round_value_list", "4");
			switch (sp) {
				case "4": {
					round.setSummary(res.getString(R.string.spRoundValueAuto));
					break;
				}
				case "1": {
					round.setSummary(res.getString(R.string.spRoundValue2dig));
					break;
				}
				case "2": {
					round.setSummary(res.getString(R.string.spRoundValue1dig));
					break;
				}
				case "3": {
					round.setSummary(res.getString(R.string.spRoundValueNum));
					break;
				}
				default: {
					round.setSummary(res.getString(R.string.spRoundValueAuto));
					break;
				}
			}
		}

		Preference nameSettingsPref = findPreference("deviceName");
		if (nameSettingsPref instanceof EditTextPreference) {
			EditTextPreference cb = (EditTextPreference) nameSettingsPref;
			String name = prefs.getString("deviceName", "");
			// An empty name is replaced by SensorHelper.getDeviceName and saved, so later reads of
			// deviceName return the generated name.
			if (name.isEmpty()) {
				name = SensorHelper.getDeviceName(prefs, false);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("deviceName", name);
				ed.apply();
			}
			cb.setSummary(name);
		}

		Preference langPref = findPreference("set_lang");
		if (langPref instanceof ListPreference) {
			ListPreference round = (ListPreference) langPref;
			String sp = prefs.getString("set_lang", "def");
			switch (sp) {
				case "def": {
					round.setSummary(res.getString(R.string.spLangAuto));
					break;
				}
				case "en": {
					round.setSummary(res.getString(R.string.spLangEn));
					break;
				}
				case "ru": {
					round.setSummary(res.getString(R.string.spLangRu));
					break;
				}
				case "uk": {
					round.setSummary(res.getString(R.string.spLangUk));
					break;
				}
				// Any code other than def, en, ru or uk is reset to def in prefs and shown as
				// automatic.
				default: {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("set_lang", "def");
					ed.apply();
					round.setSummary(res.getString(R.string.spLangAuto));
					break;
				}
			}
		}

//mb summary
		Preference miBandPref = findPreference("dummy_mi_band_key");
			if (miBandPref != null) {
				String sp = context.getResources().getString(R.string.blDeviceNotCompatible);
				// The preference is enabled only above API 17 and when the package manager reports
				// the bluetooth LE feature. Otherwise it is disabled and keeps the incompatibility
				// text.
				if (Build.VERSION.SDK_INT > 17 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

					// Enabled sending takes priority over show-only mode. Both summaries include
					// mb2_send_interval, which defaults to 55, followed by the minute label.
					if (prefs.getBoolean("miband_enabled", false)) {
						sp = getResources().getString(R.string.mbSendEnabled) + " " +
								Integer.toString(prefs.getInt("mb2_send_interval", 55))
								+ " " + res.getString(R.string.spMinute);
					} else if (prefs.getBoolean("mb2_show_sensors", false)) {
						sp = getResources().getString(R.string.mbOnlyShow) + " " +
								Integer.toString(prefs.getInt("mb2_send_interval", 55))
								+ " " + res.getString(R.string.spMinute);
					} else {
						sp = getResources().getString(R.string.mbSendDisabled);
					}
					miBandPref.setEnabled(true);
				} else {
					miBandPref.setEnabled(false);
				}

				miBandPref.setSummary(sp);
			}
//mb summary end

            Preference retDirectionPref = findPreference("return_direction");
            if (retDirectionPref != null) {
                String direction = prefs.getString("return_direction", "0");
                // Any value other than "0" shows the desktop text.
                if (direction.equals("0")) {
                    retDirectionPref.setSummary(R.string.spRetToApp);
                } else {
                    retDirectionPref.setSummary(R.string.spRetToDesktop);
                }
            }

            Preference trackServerPref = findPreference("track_server");
            if (trackServerPref != null) {
                // When unset, the summary falls back to the default text. isTrackServerLocked
                // treats that same text as the unlocked value.
                trackServerPref.setSummary(prefs.getString("track_server",
                        getResources().getString(R.string.spTrackWhereSummary)));
            }

            Preference trackServerPortPref = findPreference("track_server_port");
            if (trackServerPortPref != null) {
                trackServerPortPref.setSummary(prefs.getString("track_server_port",
                        getResources().getString(R.string.spTrackPortSummary)));
            }

			Preference imeiPref = findPreference("imei_dummy");
			if (imeiPref != null) {
				String imei = prefs.getString("imei", "");
				// Shows only whether an IMEI is stored, never the number itself.
				if (imei.isEmpty()) {
					imeiPref.setSummary(R.string.spFindPhoneSummaryEmpty);
				} else {
					imeiPref.setSummary(R.string.spFindPhoneSummaryReady);
				}
			}
	}

	/**
	 * True only when the user is not vip, the key contains track_server (which matches both
	 * track_server and track_server_port), and at least one of the two values differs from its
	 * default resource text. Example: a non-vip user setting the port to "1234" gets true.
	 */
	private boolean isTrackServerLocked(String key) {
        String currentWhere = getResources().getString(R.string.spTrackWhereSummary);
        String currentPort = getResources().getString(R.string.spTrackPortSummary);

        return (!prefs.getBoolean("vip", false) && key.contains("track_server")
                && (!prefs.getString("track_server",currentWhere).equals(currentWhere)
                || !prefs.getString("track_server_port", currentPort).equals(currentPort)));
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Theme, language and bar changes clear the address book, when prefs exists, and rebuild
		// the hosting activity.
		if (key.equals("app_theme") || key.equals("set_lang") || key.equals("override_bar")) {
			if (this.prefs != null) {
				AddressHelper.clearAddressBook(this.prefs);
			}
			((NestedPrefActivity) getActivity()).recreateActivity();
        } else if (isTrackServerLocked(key)) {
            // Reverts both track server values to their default texts and explains the vip
            // restriction. These writes fire this listener again; once both values are back at
            // their defaults, isTrackServerLocked returns false and the call ends in the default
            // branch.
            SharedPreferences.Editor ed = this.prefs.edit();
            ed.putString("track_server",
                    getResources().getString(R.string.spTrackWhereSummary)).apply();
            ed.putString("track_server_port",
                    getResources().getString(R.string.spTrackPortSummary)).apply();
            ed.apply();

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.apAuthFailTitle);
            builder.setMessage(R.string.apVipFunc);
            builder.setIcon(R.mipmap.deficon1);
            builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            try {
                builder.show();
            } catch (Exception ignored) {
                AppUtils.logMessage("Pref", "error show vip dialog");
            }
        } else {
			// Any other key clears the refresh flag, refreshes all summaries and marks the
			// settings as changed.
			locationUpdating = false;
			updateSummaries();
			settingsChanged = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (prefs != null) {
			// Listening only while resumed keeps change callbacks from reaching a fragment that is
			// not in the foreground.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		// Refreshes on every resume to pick up changes made while the listener was unregistered.
		updateSummaries();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

}
