/*
 * Runs requests in the background as queued work. Each job carries a JSON request under "req" and
 * is answered from a response cache when a fresh entry exists; otherwise it is sent over HTTP,
 * with stale cache entries as a fallback when that fails. Replies go back through
 * RequestSender.sendResult, and failures carry an error text, usually with resultType 0. Requests
 * of type 21 send no reply: their data may raise a temperature-change notification, and the
 * morning state in preferences is then updated. The cache is loaded at the start of each job and
 * saved at its end.
 */
package com.velberex.narodmon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService extends JobIntentService {

	/**
	 * Set in onCreate and used by processRequest for the morning state, so the service must be
	 * created before any work runs.
	 */
	private static SharedPreferences prefs;
	/**
	 * Loaded anew for every job in onHandleWork; processRequest adds to it and saves it.
	 */
	private static List<ServerMessage> responseCache;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppUtils.logMessage("HttpService", "onCreate");
	}

	@Override
	public void onDestroy() {
		AppUtils.logMessage("HttpService", "onDestroy");
		super.onDestroy();
	}

	static void enqueue(Context context, Intent work) {
		// Every request is queued under the same job id for this service.
		enqueueWork(context, HttpService.class, 2987, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		AppUtils.logMessage("HttpService", "onHandleIntent");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String jsonExtra = extras.getString("req", "");
			// A missing or empty "req" extra, or one that does not parse into a valid message, is
			// dropped without any reply.
			if (!jsonExtra.isEmpty()) {
				responseCache = RequestSender.loadCache(this);
				ServerMessage request = new ServerMessage(jsonExtra);
				if (request.valid) {
					AppUtils.logMessage("HttpService", "wait_for " + request.resultType);
					processRequest(this, request);
				}
			}
		}
	}

	/**
	 * Static and synchronized on the class, so jobs read and update the shared cache one at a
	 * time.
	 */
	private static synchronized void processRequest(Context context, ServerMessage request) {
		AppUtils.logMessage("HttpService", "doWork start");
		if (request.resultType == -request.widgetAction) {
			RequestSender.delayRecord(responseCache, request);
		}
		boolean isMorning = request.resultType == 21;
		// A cache hit is relabeled with the caller's target and type so the receiver handles it
		// like a new reply.
		ServerMessage answer = RequestSender.findFresh(responseCache, request, false);
		if (answer != null) {
			AppUtils.logMessage("HttpService", "use fresh cache");
			answer.target = request.target;
			answer.resultType = request.resultType;
			if (!isMorning)
				RequestSender.sendResult(context, answer);
			else {
				boolean showMessage = checkMorningTemperature(context, answer);
				updateMorningState(prefs, showMessage);
			}
		} else {
			AppUtils.logMessage("HttpService", "no fresh cache");
			boolean isNetConnected = AppUtils.isNetworkConnected(context);
			if (isNetConnected) {
				RequestSender.HttpTask rt = new RequestSender.HttpTask(context);
				try {
					AppUtils.logMessage("HttpService", "send request");
					// execute(...).get() blocks this worker thread until the HTTP task finishes;
					// any exception it throws is handled in the catch below.
					ServerMessage response = rt.execute(request).get();
					AppUtils.logMessage("HttpService", "request complete");
					if (response != null) {
						// A status other than 1 is cached and delivered. For status 1, a
						// non-morning request falls back to a stale cache entry or an invalid copy
						// of the request, which is sent with resultType 0 and the connection-error
						// text.
						if (response.status != 1) {
							RequestSender.addRecord(responseCache, response);
							if (!isMorning) {
								RequestSender.sendResult(context, response);
							} else {
								boolean showMessage = checkMorningTemperature(context, response);
								updateMorningState(prefs, showMessage);
							}
						} else if (isMorning) {
							boolean showMessage = checkMorningTemperature(context, response);
							updateMorningState(prefs, showMessage);
						} else {
							answer = RequestSender.findFresh(responseCache, request, true);
							if (answer != null) {
								AppUtils.logMessage("HttpService", "use old cache");
								answer.target = request.target;
								answer.resultType = request.resultType;
								answer.valid = true;
							} else {
								AppUtils.logMessage("HttpService", "no old cache");
								answer = new ServerMessage(request);
								answer.resultType = 0;
								answer.valid = false;
							}
							answer.error = context.getResources().getString(R.string.reConnectionError);
							answer.resultType = 0;
							RequestSender.sendResult(context, answer);
						}
					}
				} catch (Exception e) {
					// Exceptions get the same stale-cache fallback with the no-internet text; a
					// morning request only releases the morning lock.
					if (!isMorning) {
						answer = RequestSender.findFresh(responseCache, request, true);
						if (answer != null) {
							answer.target = request.target;
							answer.resultType = request.resultType;
							answer.valid = true;
						} else {
							answer = new ServerMessage(request);
							answer.resultType = request.resultType;
							answer.valid = false;
						}
						AppUtils.logMessage("HttpService", "connection error");
						answer.error = context.getResources().getString(R.string.reNoInternet);
						answer.resultType = 0;
						RequestSender.sendResult(context, answer);
					} else {
						updateMorningState(prefs, false);
					}
				}
			} else {
				// Without network, a stale entry keeps the request's result type, while a missing
				// one goes out as type 0; both carry the no-internet text.
				if (isMorning) {
					updateMorningState(prefs, false);
				} else {
					AppUtils.logMessage("HttpService", "no connection");
					answer = RequestSender.findFresh(responseCache, request, true);
					if (answer != null) {
						AppUtils.logMessage("HttpService", "use old cache");
						answer.target = request.target;
						answer.resultType = request.resultType;
						answer.valid = true;
					} else {
						AppUtils.logMessage("HttpService", "no old cache");
						answer = new ServerMessage(request);
						answer.resultType = 0;
						answer.valid = false;
					}
					answer.error = context.getResources().getString(R.string.reNoInternet);
					RequestSender.sendResult(context, answer);
				}
			}
		}
		// The cache is written back only when it holds entries.
		if (responseCache != null && responseCache.size() > 0)
			RequestSender.saveCache(context, responseCache);
	}

	/**
	 * Reads the "data" samples of a type-21 answer. When the first and last timestamps are at
	 * least 82800 apart, it notifies the change from the earlier to the later value and returns
	 * true; otherwise, or on malformed JSON, it returns false.
	 */
	private static boolean checkMorningTemperature(Context context, ServerMessage answer) {
		try {
			if ((answer.answer != null) && (!answer.answer.equals("")) && (answer.resultType == 21)) {
				JSONObject answerJObj = new JSONObject(answer.answer);
				JSONArray data = answerJObj.getJSONArray("data");
				List<SignalSample> sensorSignal = new ArrayList<>();
				for (int i = 0; i < data.length(); i++) {
					double signalValue = data.getJSONObject(i).getDouble("value");
					Long timeValue = data.getJSONObject(i).getLong("time");
					SignalSample sample = new SignalSample();
					sample.timestamp = timeValue;
					sample.level = (float) signalValue;
					sensorSignal.add(sample);
				}
				if (sensorSignal.size() > 0) {
					SignalSample firstSlice = sensorSignal.get(0);
					SignalSample lastSlice = sensorSignal.get(sensorSignal.size() - 1);
					final int delta = 82800;
					// Samples may come in either order, so the earlier one is passed first. Times
					// 1000 and 84000 differ by 83000, enough to notify; 1000 and 80000 differ by
					// 79000, and nothing is shown.
					if (Math.abs(firstSlice.timestamp - lastSlice.timestamp) >= delta) {
						String diffMessage;
						if (firstSlice.timestamp > lastSlice.timestamp) {
							diffMessage = buildTempMessage(context, lastSlice.level, firstSlice.level);
						} else {
							diffMessage = buildTempMessage(context, firstSlice.level, lastSlice.level);
						}
						showNotification(context, diffMessage);
						return true;
					}
				}
			}
		} catch (JSONException ignore) {
		}
		return false;
	}

	private static String buildTempMessage(final Context context, float firstTemp, float lastTemp) {
		// These constants only label the rounding bands for the switch below.
		final int cold = 0;
		final int warm = 1;
		final int excitDelta = 2;
		final int smallDelta = 4;
		final int bigDelta = 5;
		int type;
		double tempDelta;
		// Signed values are compared. From -3 to 2 this gives 2 - (-3) = 5, a warm message with
		// the five-degree wording; from 3.2 to 7.9 it gives 4.7, rounded to 5, a warm message
		// with the five-degree wording.
		if (lastTemp > firstTemp) {
			tempDelta = lastTemp - firstTemp;
			type = warm;
		} else {
			tempDelta = firstTemp - lastTemp;
			type = cold;
		}
		// Math.round rounds halves up: 0.4 gives 0 and the "same" message, 1.4 gives 1 and the
		// one-degree wording, and 2.5 gives 3 and the four-degree wording.
		long rounded = Math.round(tempDelta);
		String message, tail = "";
		if (rounded < 1) {
			message = context.getResources().getString(R.string.gmSame);
		} else {
			int deltaType;
			if (rounded < 2) {
				deltaType = excitDelta;
			} else if (rounded < 5) {
				deltaType = smallDelta;
			} else {
				deltaType = bigDelta;
			}
			switch (deltaType) {
				case smallDelta:
					tail = context.getResources().getString(R.string.gmFourDegree);
					break;
				case bigDelta:
					tail = context.getResources().getString(R.string.gmFiveDegree);
					break;
				case excitDelta:
					tail = context.getResources().getString(R.string.gmOneDegree);
					break;
			}
			String dValue = Long.toString(rounded) + " " + tail;
			if (type == warm) {
				message = context.getResources().getString(R.string.gmWarm, dValue);
			} else {
				message = context.getResources().getString(R.string.gmCold, dValue);
			}
		}
		if (!message.isEmpty()) {
			// The later reading follows with one decimal and a dot separator, such as ", 7.9°".
			message += ", " + String.format(Locale.US, "%2.1f", lastTemp) + "°";
		}
		return message;
	}

	private static void showNotification(Context context, String message) {
		AppUtils.ensureNotificationChannel(context, "narodmon_good_morning");
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, "narodmon_good_morning")
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(message)
				.setSmallIcon(R.drawable.ic_info_outline_white_24dp);
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed notification id 5 makes each new message replace the previous one.
		if (mNM != null)
			mNM.notify(5, b.build());
	}

	/**
	 * Records the check time only when a notification was shown, and releases "morning_lock" in
	 * every case.
	 */
	private static void updateMorningState(SharedPreferences prefs, boolean positive) {
		SharedPreferences.Editor editor = prefs.edit();
		if (positive) {
			long check_time = System.currentTimeMillis();
			editor.putLong("morning_time", check_time);
		}
		editor.putBoolean("morning_lock", false);
		editor.apply();
	}
}
