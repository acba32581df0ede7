/*
 * Keeps the user's device commands as one JSON array string under the "command_list" preference,
 * turning each entry into a Command and back through fromJson and toJson. Each method that changes
 * the list reads the whole array, rebuilds it entry by entry and writes it back with apply.
 * Commands come from the toggle dialog or are created automatically for type-10 sensors, whose ids
 * are then recorded under "auto_added_cmd". updateSendStatus advances a command's status, wait
 * state and send time as it is sent, and setSensorState applies a reported sensor state to the
 * commands bound to that sensor. The remaining methods render commands as DeviceItem rows and
 * status strings, and some of them clear the "wait_cmd" preference.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velberex.narodmon.AppUtils.TimeAgoText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.velberex.narodmon.AppUtils.logMessage;

/**
 * All members are static; every method that touches storage takes the SharedPreferences to use,
 * except getCommandStatusText, which opens the default preferences itself, and createAutoCommand
 * also reads the shared MainActivity.cmdDevices list.
 */
final class CommandHelper {

	/**
	 * Null string fields are written as "" so every key is present in the stored entry; returns
	 * null for a null command or on a JSONException, and callers treat null as failure.
	 */
	private static JSONObject toJson(Command cmd) {
		if (cmd == null) {
			logMessage("CMDHelper", "CmdToJSON cmd is null");
			return null;
		}

		JSONObject jo;

		try {
			jo = new JSONObject();

			jo.put("id", cmd.id);
			jo.put("dev_id", cmd.devId);
			jo.put("sensor_id", cmd.sensorId);

			if (cmd.cmdName != null) {
				jo.put("cmd_name", cmd.cmdName);
			} else {
				jo.put("cmd_name", "");
			}

			if (cmd.command != null) {
				jo.put("command", cmd.command);
			} else {
				jo.put("command", "");
			}

			if (cmd.devName != null) {
				jo.put("dev_name", cmd.devName);
			} else {
				jo.put("dev_name", "");
			}

			if (cmd.sensorName != null) {
				jo.put("sensor_name", cmd.sensorName);
			} else {
				jo.put("sensor_name", "");
			}

			if (cmd.metrics != null) {
				jo.put("metrics", cmd.metrics);
			} else {
				jo.put("metrics", "");
			}

			jo.put("send_time", cmd.sendTime);
			jo.put("cmd_type", cmd.cmdType);
			jo.put("last_state", cmd.lastState);
			jo.put("last_error", cmd.lastError);
			jo.put("status", cmd.status);
			jo.put("wait_state", cmd.waitState);
			jo.put("widget_id", cmd.widgetId);
			jo.put("inverse", cmd.inverse);

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in CmdToJSON");
			return null;
		}

		return jo;
	}

	/**
	 * An object without "id" yields null and every caller skips it; a non-integer "id" throws into
	 * the catch and also yields null. Other keys fall back to defaults, with last_state and
	 * wait_state defaulting to -1 rather than 0.
	 */
	private static Command fromJson(JSONObject jo) {
		if (jo == null) {
			logMessage("CMDHelper", "CmdFromJSON jo is null");
			return null;
		}

		Command cmd;

		try {
			cmd = new Command();

			if (jo.has("id")) {
				cmd.id = jo.getInt("id");

				cmd.devId = jo.optInt("dev_id", 0);
				cmd.sensorId = jo.optInt("sensor_id", 0);
				cmd.cmdName = jo.optString("cmd_name", "");
				cmd.command = jo.optString("command", "");
				cmd.cmdType = jo.optInt("cmd_type", 0);
				cmd.lastState = jo.optInt("last_state", -1);
				cmd.lastError = jo.optInt("last_error", 0);
				cmd.status = jo.optInt("status", 0);
				cmd.devName = jo.optString("dev_name", "");
				cmd.sensorName = jo.optString("sensor_name", "");
				cmd.sendTime = jo.optLong("send_time", 0);
				cmd.waitState = jo.optInt("wait_state", -1);
				cmd.widgetId = jo.optInt("widget_id", 0);
				cmd.inverse = jo.optBoolean("inverse", false);
				cmd.metrics = jo.optString("metrics", "");

			} else
				return null;

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in CmdFromJSON");
			return null;
		}

		return cmd;
	}

	/**
	 * Returns the text before the first '=': "D5=1" gives "D5", "=1" gives "", text without '=' is
	 * returned unchanged, and null gives "".
	 */
	static String textBeforeEquals(String text){
		if(text == null) return "";

		if(!text.contains("="))
			return text;

		StringBuilder sb = new StringBuilder();

		for(int j = 0; j < text.length(); j++){
			char c = text.charAt(j);
			if(c == '=')
				return sb.toString();

			sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * Scans linearly and returns the first entry with a matching id; null when the list is empty,
	 * the id is absent or the JSON cannot be parsed.
	 */
	static Command getCommandById(SharedPreferences prefs, int cmdId) {
		String jsonString = prefs.getString("command_list", "");

		if (jsonString.equals("")) {
			logMessage("CMDHelper", "getCommand json is empty");
			return null;
		}

		Command cmd = null;

		try {
			JSONArray ja = new JSONArray(jsonString);
			int i = 0;

			while (i < ja.length()) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if (tmp != null && tmp.id == cmdId) {
					cmd = tmp;
					break;
				}
				i++;
			}

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in getCommand");
		}

		return cmd;
	}

	/**
	 * Adds a command only for type-10 items whose itemId is not yet recorded under
	 * "auto_added_cmd". Because a recorded id is never checked again, deleting an auto-created
	 * command does not make it come back on the next sync.
	 */
	static void syncAutoAddedCommands(SharedPreferences prefs, List<DeviceItem> items) {

		boolean hasReledAUTO = false;

		for (DeviceItem it : items) {
			if (it.type == 10) {
				hasReledAUTO = true;
				break;
			}
		}

		if (!hasReledAUTO) {
			return;
		}

		String JSONString = prefs.getString("auto_added_cmd", "");

		boolean compareDevsToIDs = true;

		// Nothing recorded yet, so every type-10 item is added without comparing ids.
		if (JSONString.equals("") || JSONString.equals("[]")) {
			compareDevsToIDs = false;
		}

		if (!compareDevsToIDs) {
			for (DeviceItem it : items) {
				if (it.type == 10) {
					addAutoCommand(prefs, it);
				}
			}
			return;
		}

		try {
			JSONArray ja = new JSONArray(JSONString);
			int j = ja.length();

			if (j > 0) {
				int[] ids = new int[j];

				for (int i = 0; i < j; i++) {
					// Non-integer entries read as 0 and so match only an item whose itemId is 0.
					ids[i] = ja.optInt(i, 0);
				}

				// Each addAutoCommand call rereads "auto_added_cmd", which works inside this loop
				// because apply updates the in-memory preferences at once.
				for (DeviceItem it : items) {
					if (it.type != 10)
						continue;

					boolean foundID = false;
					for (int id : ids) {
						if (id == it.itemId) {
							foundID = true;
							break;
						}
					}

					if (!foundID)
						addAutoCommand(prefs, it);
				}
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * The id is recorded before createAutoCommand runs. A sensor skipped there for an empty gpio
	 * therefore stays recorded and is not tried again by later syncs.
	 */
	private static void addAutoCommand(SharedPreferences prefs, DeviceItem it) {
		if (it == null) return;

		String JSONString = prefs.getString("auto_added_cmd", "");

		JSONArray ja;

		try {
			if (JSONString.equals("")) {
				ja = new JSONArray();
			} else {
				ja = new JSONArray(JSONString);
			}

			ja.put(it.itemId);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("auto_added_cmd", ja.toString());
			editor.apply();

			createAutoCommand(prefs, it);

		} catch (JSONException e) {
		}
	}

	/**
	 * Builds a toggle command (cmdType 1) for the sensor's gpio with id -1, so addCommand assigns
	 * the next free id.
	 */
	private static void createAutoCommand(SharedPreferences prefs, DeviceItem it){

		if (it.gpio.equals("")) {
			return;
		}

		boolean commandAlredyExist = false;

		List<Command> cmds = getAllCommands(prefs);

		for (Command c : cmds) {
			// Any stored command already bound to this sensor id counts as a match, so a second
			// command is not created for the same sensor.
			if (c.sensorId == it.itemId && it.gpio != null && !it.gpio.isEmpty()) {
				commandAlredyExist = true;
				break;
			}
		}

		if (!commandAlredyExist) {

			Command tmp = new Command();

			tmp.cmdType = 1;
			tmp.inverse = false;
			tmp.sensorName = it.name;
			tmp.sensorId = it.itemId;

			// A sensor without a name gets its gpio text as the command name.
			if (it.name.isEmpty()) {
				tmp.cmdName = it.gpio;
			} else {
				tmp.cmdName = it.name;
			}

			tmp.command = it.gpio;
			tmp.devId = it.deviceId;
			tmp.devName = "";

			// The device name is taken from MainActivity.cmdDevices when a device there has the
			// same deviceId. Otherwise it stays "", which still passes addCommand's null checks.
			if (MainActivity.cmdDevices != null && MainActivity.cmdDevices.size() > 0) {
				for (DeviceItem dit : MainActivity.cmdDevices) {
					if (dit.deviceId == it.deviceId) {
						tmp.devName = dit.name;
						break;
					}
				}
			}

			tmp.id = -1;

			addCommand(prefs, tmp);
		}
	}

	/**
	 * Returns false when prefs or any of the four text fields is null. Send state is reset on
	 * every add, so re-saving an edited command clears its status, error and send time.
	 */
	static boolean addCommand(SharedPreferences prefs, Command cmd) {

		if (prefs == null || cmd.cmdName == null || cmd.command == null || cmd.sensorName == null || cmd.devName == null) {
			logMessage("CMDHelper", "AddCommand error in params");
			return false;
		}

		cmd.lastError = 0;
		cmd.status = 0;
		cmd.sendTime = 0;

		// A negative id means a new command and takes the lowest free id. An existing id first
		// removes the old entry, so an edited command moves to the end of the list.
		if (cmd.id < 0) {
			int cmdId = nextCommandId(prefs);
			if (cmdId < 0) {
				logMessage("CMDHelper", "AddCommand id error");
				return false;
			}
			cmd.id = cmdId;

		} else {
			removeCommand(prefs, cmd.id);
		}

		// Rereads the list after removeCommand wrote it; this sees the removal because apply
		// updates the in-memory value immediately.
		String jsonString = prefs.getString("command_list", "");

		JSONArray ja;

		try {
			if (jsonString.equals("")) {
				ja = new JSONArray();
			} else {
				ja = new JSONArray(jsonString);
			}

			JSONObject jo = toJson(cmd);
			if (jo != null) {
				ja.put(jo);
			} else {
				logMessage("CMDHelper", "AddCommand jo is null");
				return false;
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("command_list", ja.toString());
			editor.apply();

			return true;

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in AddCommand");
			return false;
		}
	}

	/**
	 * Rebuilds the array without the matching id. Entries that fromJson rejects (no "id") are
	 * dropped as well, so a call with an unused id still strips malformed entries.
	 */
	static void removeCommand(SharedPreferences prefs, int cmdId) {
		String jsonString = prefs.getString("command_list", "");

		if (jsonString.equals("")) {
			logMessage("CMDHelper", "RemoveCommand json is empty");
			return;
		}

		try {
			JSONArray ja = new JSONArray(jsonString);
			JSONArray rja = new JSONArray();

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if ((tmp != null) && (tmp.id != cmdId))
					rja.put(jo);
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("command_list", rja.toString());
			editor.apply();

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in RemoveCommand");
		}
	}

	/**
	 * Stores "" rather than "[]"; readers here treat both as an empty list.
	 */
	static void clearCommands(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("command_list", "");
		editor.apply();
	}

	/**
	 * Applies a reported state to every command bound to sensorID and rewrites the list. For
	 * toggles, status 2 ends only when the reported state equals waitState. After updateSendStatus
	 * sets waitState 1 and status 2, a report of 0 leaves status 2, while a report of 1 sets
	 * status 1 and clears "wait_cmd".
	 */
	static void setSensorState(SharedPreferences prefs, int sensorID, int state) {
		String jsonString = prefs.getString("command_list", "");

		if (jsonString.isEmpty() || jsonString.equals("[]"))
			return;

		try {
			JSONArray ja = new JSONArray(jsonString);
			JSONArray rja = new JSONArray();

			SharedPreferences.Editor editor = prefs.edit();

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if (tmp == null)
					continue;

				if (tmp.sensorId != sensorID) {
					rja.put(jo);

				} else {

					tmp.lastState = state;

					// Only cmdType 1 uses waitState; every other type is marked status 1 on any
					// report.
					switch (tmp.cmdType) {

						case 0:
							tmp.status = 1;
							break;

						case 1:
							switch (tmp.status) {
								// Status 0 is moved straight to status 1, waitState follows the
								// new state and "wait_cmd" is cleared.
								case 0:
									tmp.status = 1;
									tmp.waitState = tmp.lastState;
									logMessage("CMDHelper", "cancel wait_cmd");
									editor.putInt("wait_cmd", 0);
									editor.apply();
									break;
								// Status 1 only keeps waitState in step with the sensor.
								case 1:
									tmp.waitState = tmp.lastState;
									break;
								case 2:
									if (tmp.waitState == state) {
										tmp.status = 1;
										logMessage("CMDHelper", "cancel wait_cmd");
										editor.putInt("wait_cmd", 0);
										editor.apply();
									} else
										tmp.status = 2;
									break;
								// Any other status, including 3, becomes 1 with waitState
								// following the state, and "wait_cmd" is left untouched.
								default:
									tmp.status = 1;
									tmp.waitState = tmp.lastState;
									break;
							}
							break;

						default:
							tmp.status = 1;
							break;
					}

					// If the updated command cannot be serialized, the old entry is kept so the
					// command is not lost.
					JSONObject newJo = toJson(tmp);
					if (newJo != null) {
						rja.put(newJo);
					} else
						rja.put(jo);
				}
			}

			// The same editor may already hold the "wait_cmd" change; this apply writes the
			// rebuilt list together with it.
			editor.putString("command_list", rja.toString());
			editor.apply();

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in setSensorState");
		}
	}

	/**
	 * Only type-10 sensors whose mine is not 2 are offered. One Command instance is filled in step
	 * by step by the device and sensor choice callbacks, and it is stored when OK is pressed with
	 * a non-empty name. If no sensor with a gpio was chosen, command is still null and addCommand
	 * rejects it.
	 */
	static void showToggleDialog(final Context context, final List<DeviceItem> devices, List<DeviceItem> sensors, final SharedPreferences prefs) {
		// Returns without showing anything when either list is null or empty.
		if (devices == null || devices.size() <= 0 || sensors == null || sensors.size() <= 0)
			return;

		// The same broadcast is sent on OK and on Cancel so listeners refresh the command list
		// either way.
		final Intent intent = new Intent("update_cmd_list");

		final List<DeviceItem> sens = new ArrayList<>();
		// sensors of the selected device
		final List<DeviceItem> deviceSensors = new ArrayList<>();

		for (DeviceItem it : sensors) {
			if (it.type == 10 && it.mine != 2)
				sens.add(it);
		}

		// Returns without a dialog when no sensor passes the filter.
		if (sens.size() <= 0)
			return;

		// id -1 makes addCommand assign a fresh id on OK.
		final Command cmd = new Command();
		cmd.id = -1;

		String cmdPrefix = context.getResources().getString(R.string.cmdPrefixToggle);

		cmd.cmdType = 1;

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ceDlgDlgTitle);
		final EditText editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		builder.setView(editText);

		// With exactly one offered sensor its name is the default text; otherwise the toggle
		// prefix string is used.
		editText.setText(sens.size() == 1 ? sens.get(0).name : cmdPrefix);

		builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String result = editText.getText().toString();
				// An empty name leaves the dialog closed without saving and without a broadcast.
				if (!result.equals("")) {
					cmd.cmdName = result;
					addCommand(prefs, cmd);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		});

		builder.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				dialog.dismiss();
			}
		});

		// Keeps only devices that own at least one offered sensor.
		final List<DeviceItem> devicesOfSelected = new ArrayList<>();

		for (DeviceItem it : devices) {

			if (containsDevice(sens, it.deviceId))
				devicesOfSelected.add(it);
		}

		// Several candidate devices lead to a device picker first. When no device owns an offered
		// sensor, neither branch runs and no dialog appears.
		if (devicesOfSelected.size() > 1) {
			logMessage("CMDHelper", "dev cnt " + Integer.toString(devicesOfSelected.size()));

			String[] devStr = new String[devicesOfSelected.size()];

			for (int i = 0; i < devicesOfSelected.size(); i++) {
				devStr[i] = devicesOfSelected.get(i).name;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.ceDlgSelDevice);
			dialog.setSingleChoiceItems(devStr, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, final int i) {
					logMessage("CMDHelper", "sel device " + Integer.toString(i));

					// The shared cmd is overwritten on every choice, so the last device and sensor
					// picked are the ones stored.
					cmd.devName = devicesOfSelected.get(i).name;
					cmd.devId = devicesOfSelected.get(i).deviceId;

					// This tests the number of offered sensors overall, not those of the chosen
					// device, so a device with a single sensor still gets a one-item sensor
					// picker.
					if (sens.size() > 1) {

						deviceSensors.clear();
						for (DeviceItem it : sens) {
							if (it.deviceId == devicesOfSelected.get(i).deviceId) {
								deviceSensors.add(it);
							}
						}

						if (deviceSensors.size() > 0) {
							logMessage("CMDHelper", "sensor cnt " + Integer.toString(deviceSensors.size()));

							String[] sensorStr = new String[deviceSensors.size()];

							for (int j = 0; j < deviceSensors.size(); j++) {
								sensorStr[j] = deviceSensors.get(j).name;
							}

							AlertDialog.Builder dialog = new AlertDialog.Builder(context);
							dialog.setTitle(R.string.ceDlgSelSensor);
							dialog.setSingleChoiceItems(sensorStr, -1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int sensorIndex) {
									logMessage("CMDHelper", "sel sensor " + Integer.toString(sensorIndex));

									cmd.sensorId = deviceSensors.get(sensorIndex).itemId;
									cmd.sensorName = deviceSensors.get(sensorIndex).name;

									// The name dialog opens only for a sensor with a gpio; without
									// one nothing more is shown and cmd.command stays unset.
									if (deviceSensors.get(sensorIndex).gpio != null && !deviceSensors.get(sensorIndex).gpio.isEmpty()) {
										logMessage("CMDHelper", "sensor " + deviceSensors.get(sensorIndex).gpio);
										cmd.command = deviceSensors.get(sensorIndex).gpio;
										editText.setText(deviceSensors.get(sensorIndex).name);
										builder.show();
									} else {
										logMessage("CMDHelper", "sensor " + deviceSensors.get(sensorIndex).name + " without gpio");
									}

									dialogInterface.dismiss();
								}
							});
							dialog.show();

						} else {
							logMessage("CMDHelper", "device not have sensors");
						}

					} else {
						logMessage("CMDHelper", "single sensor");

						cmd.sensorId = sens.get(0).itemId;
						cmd.sensorName = sens.get(0).name;

						if (sens.get(0).gpio != null && !sens.get(0).gpio.isEmpty()) {
							logMessage("CMDHelper", "sensor " + sens.get(0).gpio);
							cmd.command = sens.get(0).gpio;
							editText.setText(sens.get(0).name);
							builder.show();
						} else {
							logMessage("CMDHelper", "sensor " + sens.get(0).name + " without gpio");
						}
					}

					// Closes the device picker after any nested picker has been shown.
					dialogInterface.dismiss();
				}
			});

			dialog.show();

		} else if (devicesOfSelected.size() == 1) {
			// Same flow as above without a device picker, since only one device qualifies.
			logMessage("CMDHelper", "single device");

			cmd.devName = devicesOfSelected.get(0).name;
			cmd.devId = devicesOfSelected.get(0).deviceId;

			if (sens.size() > 1) {

				deviceSensors.clear();
				for (DeviceItem it : sens) {
					if (it.deviceId == devicesOfSelected.get(0).deviceId) {
						deviceSensors.add(it);
					}
				}

				if (deviceSensors.size() > 0) {
					logMessage("CMDHelper", "sensor cnt " + Integer.toString(sens.size()));

					String[] sensorStr = new String[deviceSensors.size()];

					for (int j = 0; j < deviceSensors.size(); j++) {
						sensorStr[j] = deviceSensors.get(j).name;
					}

					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(R.string.ceDlgSelSensor);
					dialog.setSingleChoiceItems(sensorStr, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int sensorIndex) {
							logMessage("CMDHelper", "sel sensor " + Integer.toString(sensorIndex));

							cmd.sensorId = deviceSensors.get(sensorIndex).itemId;
							cmd.sensorName = deviceSensors.get(sensorIndex).name;

							if (deviceSensors.get(sensorIndex).gpio != null && !deviceSensors.get(sensorIndex).gpio.isEmpty()) {
								logMessage("CMDHelper", "sensor " + deviceSensors.get(sensorIndex).gpio);
								cmd.command = deviceSensors.get(sensorIndex).gpio;
								editText.setText(deviceSensors.get(sensorIndex).name);
								builder.show();
							} else {
								logMessage("CMDHelper", "sensor " + sens.get(0).name + " without gpio");
							}

							dialogInterface.dismiss();
						}
					});
					dialog.show();

				} else {
					logMessage("CMDHelper", "device have not sensors");
				}

			} else {
				logMessage("CMDHelper", "single sensor");

				cmd.sensorId = sens.get(0).itemId;
				cmd.sensorName = sens.get(0).name;

				if (sens.get(0).gpio != null && !sens.get(0).gpio.isEmpty()) {
					logMessage("CMDHelper", "sensor " + sens.get(0).gpio);
					cmd.command = sens.get(0).gpio;
					editText.setText(sens.get(0).name);
					builder.show();
				} else {
					logMessage("CMDHelper", "sensor " + sens.get(0).name + " without gpio");
				}
			}
		}
    }

    /**
     * True when any offered sensor belongs to the device id.
     */
    private static boolean containsDevice(List<DeviceItem> sens, int devId) {
		for (DeviceItem it : sens) {
			if (it.deviceId == devId) return true;
		}
		return false;
	}

	/**
	 * Counts only "" and "[]" as empty; any other stored text is reported as having commands.
	 */
	static boolean hasCommands(SharedPreferences prefs) {

		String CMD_PARAM = "command_list";

		String jsonString = prefs.getString(CMD_PARAM, "");


		return !(jsonString.equals("") || jsonString.equals("[]"));

    }

    /**
     * Entries without an id are skipped. On a JSON error the entries parsed before the failure are
     * still returned.
     */
    static List<Command> getAllCommands(SharedPreferences prefs) {
    	List<Command> result = new ArrayList<>();
    	result.clear();

		String jsonString = prefs.getString("command_list", "");

		if (jsonString.equals("")) {
			return result;
		}

		try {
			JSONArray ja = new JSONArray(jsonString);
			int i = 0;

			while (i < ja.length()) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if (tmp != null) {
					result.add(tmp);
				}
				i++;
			}

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in getAllCommands");
		}

		return result;
	}

	/**
	 * Sensor id 0 is left out as not bound. Duplicates are kept when several commands share a
	 * sensor.
	 */
	private static List<Integer> getSensorIds(SharedPreferences prefs) {
		List<Integer> result = new ArrayList<>();
		result.clear();

		String jsonString = prefs.getString("command_list", "");

		if (jsonString.equals("")) {
			return result;
		}

		try {
			JSONArray ja = new JSONArray(jsonString);
			int i = 0;

			while (i < ja.length()) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if (tmp != null && tmp.sensorId != 0) {
					result.add(tmp.sensorId);
				}
				i++;
			}

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in getAllCommands");
		}

		return result;
	}

	/**
	 * Returns sensor ids that commands refer to but that are missing from sensors. With commands
	 * on sensors 5 and 7 and only sensor 5 present, the result is [7].
	 */
	static List<Integer> getUnboundSensorIds(List<DeviceItem> sensors, SharedPreferences prefs) {
		List<Integer> ids = getSensorIds(prefs);

		List<Integer> result = new ArrayList<>();

		result.clear();

		for (int id : ids) {

			boolean foundUnbinded = true;

			for (DeviceItem s : sensors) {
				if (s.itemId == id) {
					foundUnbinded = false;
				}
			}

			if (foundUnbinded) result.add(id);
		}

		return result;
	}

	/**
	 * Returns the lowest non-negative unused id: with ids 0, 1 and 3 stored it returns 2. Each
	 * probe re-parses the whole list, so the cost grows with the square of the list size.
	 */
	private static int nextCommandId(SharedPreferences prefs) {
		int id = 0;
		while(id < Integer.MAX_VALUE){
			Command cmd = getCommandById(prefs, id);
			if(cmd == null)
				return id;
			id++;
		}
		return -1;
	}

	/**
	 * Type 0 sends the command text as is. Type 1 asks for the opposite of lastState: "D5" with
	 * lastState 0 gives "D5=1", and lastState 1 or the default -1 gives "D5=0". Other types send
	 * the raw text.
	 */
	static String commandText(Command cmd){
		switch (cmd.cmdType) {
			case 0:
				return cmd.command;
			case 1:
				if (cmd.lastState == 0) {
					return cmd.command + "=1";
				} else {
					return cmd.command + "=0";
				}
		}

		return cmd.command;
	}

	/**
	 * In each DeviceItem, deviceId carries the command type and value carries the last state. Type 2
	 * shows only the command text as its description.
	 */
	static List<DeviceItem> toSensorItems(List<Command> cmds) {
		List<DeviceItem> result = new ArrayList<>();

		for (int i = 0; i < cmds.size(); i++) {

			// deviceId and value are reused here for the command type and the last state, as the
			// method comment says.
			DeviceItem it = new DeviceItem(4);

			Command cmd = cmds.get(i);

			it.name = cmd.cmdName;
			if (cmd.cmdType == 2) {
				it.address = cmd.command;
			} else {
				// Non-type-2 rows show the command, device name and device id, for example "D5,
				// Pump, ID=12".
				it.address = cmd.command + ", " + cmd.devName + ", ID=" + Integer.toString(cmd.devId);
			}
			it.itemId = cmd.id;
			it.time = cmd.sendTime;
			it.deviceId = cmd.cmdType;
			it.value = cmd.lastState;

			result.add(it);
		}

		return result;
	}

	/**
	 * Same mapping as toSensorItems, read straight from preferences.
	 */
	static List<DeviceItem> getAllSensorItems(SharedPreferences prefs) {

		List<DeviceItem> result = new ArrayList<>();
		result.clear();

		String jsonString = prefs.getString("command_list", "");

		if (jsonString.equals("")) {
			return result;
		}

		try {
			JSONArray ja = new JSONArray(jsonString);
			int i = 0;

			while (i < ja.length()) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if (tmp != null) {
					// The fields are filled the same way as in toSensorItems, so changes to that
					// mapping must be made in both places.
					DeviceItem it = new DeviceItem(4);
					it.name = tmp.cmdName;
					if (tmp.cmdType == 2) {
						it.address = tmp.command;
					} else {
						it.address = tmp.command + ", " + tmp.devName + ", ID=" + Integer.toString(tmp.devId);
					}
					it.itemId = tmp.id;
					it.time = tmp.sendTime;
					it.deviceId = tmp.cmdType;
					it.value = tmp.lastState;

					result.add(it);
				}
				i++;
			}

		} catch (JSONException e) {
			logMessage("CMDHelper", "json error in getAllCommands");
		}

		return result;
	}

    /**
     * s.itemId is used as a command id, which matches rows built by toSensorItems and
     * getAllSensorItems. An unknown id gives "".
     */
    static String getCommandStatusText(Context context, DeviceItem s) {
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);

		Resources res = context.getResources();

		Command cmd = getCommandById(pm, s.itemId);

		if (cmd == null || cmd.id < 0)
			return "";

		String result = "";

		switch (cmd.status) {
			// Status 0 has a send time of 0 until the command has been sent, so that case shows
			// the not-sent text.
			case 0: {
				if (cmd.sendTime == 0) {
					result = res.getString(R.string.cmdNotSendedYet);
				} else {

					TimeAgoText timeAgoText = AppUtils.timeAgo(new Date(cmd.sendTime));

					if (timeAgoText.amount == 0) {
						result = res.getString(R.string.cmdSended) + res.getString(timeAgoText.textResId);
					} else {
						result = res.getString(R.string.cmdSended) + " " + Integer.toString(timeAgoText.amount) + " " + res.getString(timeAgoText.textResId);
					}
				}
			}
			break;

			// Status 3 is set by updateSendStatus action 0 and shows the executing text.
			case 3:
				result = res.getString(R.string.cmdExecute);
				break;

			case 2: {

				// Only toggles show the waiting text with the elapsed time.
				if (cmd.cmdType == 1) {

					TimeAgoText timeAgoText = AppUtils.timeAgo(new Date(cmd.sendTime));

					if (timeAgoText.amount == 0) {
						result = res.getString(R.string.cmdWait) + " (" + res.getString(timeAgoText.textResId) + ")";
					} else {
						result = res.getString(R.string.cmdWait) + " (-" + Integer.toString(timeAgoText.amount) + " " + res.getString(R.string.daMinutesAgo) + ")";
					}
					break;
				}
			}
			// non-toggle commands in this state are reported like completed ones

			case 1: {

				// Any nonzero lastError, such as the 2 set on a failed send, shows the send-error
				// text instead of a time.
				if (cmd.lastError == 0) {

					if (cmd.sendTime == 0) {
						result = res.getString(R.string.cmdNotSendedYet);
					} else {

						TimeAgoText timeAgoText = AppUtils.timeAgo(new Date(cmd.sendTime));

						if (timeAgoText.amount == 0) {
							result = res.getString(R.string.cmdSended) + " " + res.getString(timeAgoText.textResId);
						} else {
							result = res.getString(R.string.cmdSended) + " " + Integer.toString(timeAgoText.amount) + " " + res.getString(timeAgoText.textResId);
						}
					}
				} else {
					result = res.getString(R.string.cmdErrorSend);
				}
			}
			break;
		}

		return result;
	}

	/**
	 * Returns the command text computed before the update, or "" when the list is empty or the id
	 * is absent. Action 0 sets status 3 and stamps the time, action 1 sets status 2 for toggles
	 * and 1 for others, action 2 records error 2 and clears "wait_cmd", and any other action sets
	 * status 2 with a new time.
	 */
	static String updateSendStatus(SharedPreferences prefs, int id, int action) {

		String jsonString = prefs.getString("command_list", "");

		if (jsonString.isEmpty()) return "";

		String cmdText = "";

		try {
			JSONArray ja = new JSONArray(jsonString);
			JSONArray rja = new JSONArray();

			SharedPreferences.Editor editor = prefs.edit();

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Command tmp = fromJson(jo);
				if (tmp == null) continue;

				if (tmp.id != id) {
					rja.put(jo);
				} else {
					// Taken before waitState changes, so the text and the awaited state agree:
					// lastState 0 gives "...=1" and waitState 1.
					cmdText = commandText(tmp);

					switch (action) {
						case 0:
							// A toggle awaits the opposite of its last state; a lastState of -1
							// also awaits 0.
							if (tmp.cmdType == 1) {
								if (tmp.lastState == 0) {
									tmp.waitState = 1;
								} else {
									tmp.waitState = 0;
								}
							}

							tmp.status = 3;
							tmp.lastError = 0;
							tmp.sendTime = System.currentTimeMillis();
							break;

						case 1:
							if (tmp.cmdType == 1) {
								tmp.status = 2;
							} else {
								tmp.status = 1;
							}
							tmp.lastError = 0;
							break;

						case 2:
							logMessage("CMDHelper", "cancel wait_cmd cause error");
							editor.putInt("wait_cmd", 0);
							editor.apply();

							// sendTime is reset to 0, so getCommandStatusText has no send time to
							// report for a failed command.
							tmp.status = 1;
							tmp.lastError = 2;
							tmp.sendTime = 0;
							break;

						default:
							tmp.status = 2;
							tmp.lastError = 0;
							tmp.sendTime = System.currentTimeMillis();
					}

					jo = toJson(tmp);
					if (jo != null) {
						rja.put(jo);
					}
				}
			}

			editor.putString("command_list", rja.toString());
			editor.apply();

			return cmdText;

		} catch (JSONException e) {
			// On a JSON error nothing is written, but cmdText may already hold the matched
			// command's text and is still returned.
			logMessage("CMDHelper", "json error in setCmdSendStatus");
		}

		return cmdText;
	}

}
