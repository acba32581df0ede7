/*
 * Handles Firebase Cloud Messaging for the app. When the token is refreshed, it uploads the
 * current instance token. For each data message, it dispatches on keywords found in the "body"
 * field. Service commands upload the logs, clear stored widget lists, or reset cached location
 * values in the default shared preferences and start the location service. Any other body is
 * stored as a notification item in the "notify_1" preference, acknowledged, announced by local
 * broadcast and shown. On Android O and later, the service runs in the foreground from onCreate,
 * and its notification is removed in onDestroy.
 */
package com.velberex.narodmon;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// From API 26 the service promotes itself to the foreground with a notification. That
		// notification uses the "narodmon_system" channel, which is created first so the builder
		// can use it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later
			AppUtils.ensureNotificationChannel(this, "narodmon_system");

			Notification notification = new NotificationCompat.Builder(this, "narodmon_system")
					.setContentTitle(getResources().getString(R.string.app_name))
					.setContentText(getResources().getString(R.string.srvGetLocation))
					.setSmallIcon(R.drawable.ic_message_white_24dp)
					.build();
			startForeground(1, notification);
		}
	}
	
	@Override
	public void onDestroy() {
		
		// Passing true also removes the foreground notification posted in onCreate.
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override
	public void onNewToken(String newToken) {
		super.onNewToken(newToken);
		
		// The newToken argument is not used. The current token is fetched again asynchronously and
		// handled in the success callback, so nothing is sent if that lookup does not succeed.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {

				String mToken = instanceIdResult.getToken();
				// A token is uploaded only if it is non-empty, AppUtils does not report it as
				// recently sent, and it is longer than 50 characters.
				if (!mToken.isEmpty() && !AppUtils.isTokenRecentlySent(getApplicationContext(), mToken)) {
					if (mToken.length() > 50) {
						AppUtils.logMessage("FB_instance", "Sending token");
						AppUtils.sendPushToken(getApplicationContext(), mToken);
					}
				}
			}
		});

	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		AppUtils.logMessage("Message", "from: " + remoteMessage.getFrom());
		
		// Messages without a data payload are only logged.
		if (remoteMessage.getData().size() > 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor spEdit = sp.edit();
			AppUtils.logMessage("Message", "data exist");

            Map<String, String> mapData = remoteMessage.getData();

            String sData = mapData.get("body");
            String subj = mapData.get("subj");
            String strTime = mapData.get("time");
            String strId = mapData.get("id"); // identificator for delivery status
            String sUid = mapData.get("uid");

            AppUtils.logMessage("Message", "all keys found");

            // Both "time" and "id" must be present and numeric, or parsing throws before any
            // command is checked. The time is in seconds, as the Date built below shows.
            long timestamp = Long.parseLong(strTime);
			int rxId = Integer.parseInt(strId);

			// Commands are matched with contains, so a keyword may appear anywhere in the body,
			// and the first matching branch wins.
			if (sData != null) {

				if (sData.contains("GET_ALL_LOG") || sData.contains("GET_ALL_LOGS")) {

					AppUtils.logMessage("ServiceMessage", "sending status");

					// The report starts with the text from AppUtils.getLogText and a CRLF. Log
					// buffer rows follow, each one preceded by a carriage return.
					StringBuilder Content = new StringBuilder(AppUtils.getLogText(sp) + "\r\n");
					List<String> logRows = com.logger.memory.LogBuffer.getLines();

					// append log rows from the newest one until the report exceeds 4096 characters
					if (logRows != null)
						for (int i = logRows.size() - 1; i >= 0; i--) {
							String text = logRows.get(i);
							if (text != null) {
								Content.append('\r');
								Content.append(text);
							}
							// The length test runs after a row is appended, so the report can pass
							// 4096 by up to one row. For example, at 4000 characters a
							// 200-character row gives 4201 and ends the loop.
							if(Content.length() > 4096) break;
						}

					// upload feedback
					sendLogReport(this, Content.toString());

					// Registers the device with the "ServiceLog" tag after the report has been
					// handed to RequestSender.
					MainActivity.registerDevice(this, "ServiceLog", "warning!");

					// Every command branch records status codes 201 and 202 for the message id and
					// time, while a stored notification records only 201.
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);

				} else if (sData.contains("CLR_DYN_WIDGETS")) {

					AppUtils.logMessage("Message", "receive CLR_DYN_WIDGETS");
					// Writing an empty string clears the stored nearby widget list and leaves the
					// other preferences as they are.
					spEdit.putString("nearby_widgets", "");
					spEdit.apply();
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);

				} else if (sData.contains("CLR_ID_WIDGETS")) {

					AppUtils.logMessage("Message", "receive CLR_ID_WIDGETS");
					spEdit.putString("simple_widgets", "");
					spEdit.apply();
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);

				} else if (sData.contains("GET_LOCATION_GPS")) {
					
					AppUtils.logMessage("Message", "receive get_location_gps");
					// Each location command stores its own locReqType: GPS 3, Google 1, hybrid 2,
					// plain 0. Each one also zeroes the last and previous coordinates and empties
					// the cached wifi and cell strings. apply() updates the in-memory preferences
					// at once, before the location service is started.
					spEdit.putInt("locReqType", 3);
					spEdit.putLong("last_wifi_check", 0L); spEdit.putLong("last_loc_check", 0L);
					spEdit.putString("last_wifi", ""); spEdit.putString("last_cells", "");
					spEdit.putFloat("last_lng", 0); spEdit.putFloat("last_lat", 0);
					AppUtils.putDouble(spEdit, "prev_lng", 0); AppUtils.putDouble(spEdit, "prev_lat", 0);
					spEdit.apply();
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);
					GoogleLocation.startLocationService(this);
				
				} else if (sData.contains("GET_LOCATION_GOOGLE")) {
					
					// Unlike the GPS, hybrid and plain commands, this one leaves "last_wifi_check"
					// untouched and resets only "last_loc_check".
					AppUtils.logMessage("Message", "receive get_location_google");
					spEdit.putInt("locReqType", 1);
					spEdit.putLong("last_loc_check", 0L);
					spEdit.putString("last_wifi", ""); spEdit.putString("last_cells", "");
					spEdit.putFloat("last_lng", 0); spEdit.putFloat("last_lat", 0);
					AppUtils.putDouble(spEdit, "prev_lng", 0); AppUtils.putDouble(spEdit, "prev_lat", 0);
					spEdit.apply();
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);
					GoogleLocation.startLocationService(this);
				
				} else if (sData.contains("GET_LOCATION_HYBRID")) {
					
					AppUtils.logMessage("Message", "receive get_location_hybrid");
					spEdit.putInt("locReqType", 2);
					spEdit.putLong("last_wifi_check", 0L); spEdit.putLong("last_loc_check", 0L);
					AppUtils.putDouble(spEdit, "prev_lng", 0); AppUtils.putDouble(spEdit, "prev_lat", 0);
					spEdit.putString("last_wifi", ""); spEdit.putString("last_cells", "");
					spEdit.putFloat("last_lng", 0); spEdit.putFloat("last_lat", 0);
					spEdit.apply();
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);
					GoogleLocation.startLocationService(this);
				
				} else if (sData.contains("GET_LOCATION")) {

					// The plain keyword is tested last because "GET_LOCATION_GPS",
					// "GET_LOCATION_GOOGLE" and "GET_LOCATION_HYBRID" all contain it. Moving this
					// branch up would capture those commands.
					AppUtils.logMessage("Message", "receive get_location");
					spEdit.putInt("locReqType", 0);
					spEdit.putString("last_wifi", ""); spEdit.putString("last_cells", "");
					spEdit.putLong("last_wifi_check", 0L);
					spEdit.putFloat("last_lng", 0); spEdit.putFloat("last_lat", 0);
					AppUtils.putDouble(spEdit, "prev_lng", 0); AppUtils.putDouble(spEdit, "prev_lat", 0);
					spEdit.putLong("last_loc_check", 0L);
					spEdit.apply();
					AppUtils.saveSendStatus(getApplicationContext(), 201, rxId, timestamp);
					AppUtils.saveSendStatus(getApplicationContext(), 202, rxId, timestamp);
					GoogleLocation.startLocationService(this);

				} else {
					// widget or sensor data
					DeviceItem diWidget = new DeviceItem(3);
					// The payload id and time become the item's id and time, the subject becomes
					// its name, and the body stays its body.
					diWidget.itemId = rxId;
					diWidget.time = timestamp;
					diWidget.name = subj;
					diWidget.body = sData;
					diWidget.type = 1;
		
					// A missing or empty uid gives device id 0, while a non-numeric uid makes
					// parseInt throw.
					if (sUid != null && !sUid.isEmpty())
						diWidget.deviceId = Integer.parseInt(sUid);
					else
						diWidget.deviceId = 0; // missing uid
		
					diWidget.mine = 1;
					diWidget.control = 0;
					// The time is scaled from seconds to milliseconds for Date. The formatted
					// string is kept in the address field, which NotifyViewActivity shows as the
					// time line.
					String strDate = AppUtils.formatDate(new Date(diWidget.time * 1000), "dd.MM.yyyy HH:mm");
					diWidget.address = strDate;
		
					// add the message to the stored notify list
					String strJson = sp.getString("notify_1", "");
					// The item is appended to the JSON list already stored under "notify_1". On a
					// JSON error that preference is left unchanged and only a log line is written,
					// but the status, broadcasts and notification below still follow.
					try {
						String strContent = AppUtils.appendItemJson(diWidget, strJson);
						spEdit.putString("notify_1", strContent);
						spEdit.apply();
					} catch (JSONException e) {
						AppUtils.logMessage("Message", "json error when add notify");
					}
		
					// set status as received
					AppUtils.logMessage("Message", "sending status");
					// Marks the stored message as received using its own id and time.
					AppUtils.saveSendStatus(getApplicationContext(), 201, diWidget.itemId, diWidget.time);
		
					// send local broadcasts to the main activity
					LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
					// Two app-local broadcasts go out, "update_main_activity" and then
					// "new_message_received", before the notification is shown.
					Intent intent = new Intent("update_main_activity");
					Intent intUpdateNotify = new Intent("new_message_received");
					bm.sendBroadcast(intent);
					bm.sendBroadcast(intUpdateNotify);

					AlertHelper.showNotifications(this);
				}
			}
		}
	}
	
	/**
	 * Builds a "bugReport" JSON command and hands it to RequestSender. A JSON error is logged and
	 * nothing is sent.
	 */
	private void sendLogReport(Context context, String logData) {
		// send the application log as a bug report (form type 17)
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("cmd", "bugReport");
			jsonRequest.put("uuid", AppUtils.getUuidHash(context));
			jsonRequest.put("api_key", "YOUR_API_KEY");
			jsonRequest.put("mess", "auto_log");
			jsonRequest.put("logs", logData);
			jsonRequest.put("time", System.currentTimeMillis() / 1000);
			
			String msgForm = jsonRequest.toString();
			// The JSON carries the hashed uuid, the log text and the current time in seconds. The
			// request is sent only when the ServerMessage holds a non-empty request string.
			ServerMessage ASendForm = new ServerMessage(msgForm, "MyFirebaseMessagingService", 17, 0, 0, "");
			if (!ASendForm.request.isEmpty()) RequestSender.sendRequest(this, ASendForm, false); // we send bug report msg
		} catch (JSONException e) {
			AppUtils.logMessage("Feedback", "json error in send LOG");
		}
	}
}
