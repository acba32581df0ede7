/*
 * Shows a complaint form about a sensor or a camera, chosen by the "item_type" extra (0 sensor, 1
 * camera) together with "id" and "time". The type decides which fields are visible and which are
 * checked on OK. Once the rules check passes and the fields are valid, sendComplaint builds a
 * "sendComplaint" JSON command and hands it to RequestSender, tagged "HttpMapsActivity". A local
 * broadcast receiver for that action, registered in onStart and unregistered in onStop, turns the
 * server's reply into toasts. OK finishes the activity right after the request is handed over.
 */
package com.velberex.narodmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    private SharedPreferences prefs;
    /**
     * These codes match the "item_type" extra: 0 marks a sensor and 1 marks a camera.
     */
    private final int sensorType = 0, cameraType = 1;
    private int itemType;
    private int itemId;
    private long itemTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle b = getIntent().getExtras();
        // -1 matches neither type. If it stays -1, no field visibility is changed, and OK sends
        // nothing but still finishes with RESULT_OK.
        itemType = -1;

        TextView fieldValue = (TextView)findViewById(R.id.rpFieldValue);
        TextView fieldSource = (TextView)findViewById(R.id.rpFieldSource);
        TextView fieldReason = (TextView)findViewById(R.id.rpFieldReason);

        CheckBox acceptCheck = (CheckBox)findViewById(R.id.rpAcceptCheck);
        // The box is checked when "accept_rules" was never stored, and each toggle is saved
        // through AppUtils.setRulesAccepted.
        acceptCheck.setChecked(prefs.getBoolean("accept_rules", true));
        acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               AppUtils.setRulesAccepted(prefs, isChecked);
            }
        });
        TextView acceptText = (TextView)findViewById(R.id.rpAcceptText);
        acceptText.setMovementMethod(LinkMovementMethod.getInstance());

        final EditText editTextEmail = (EditText)findViewById(R.id.rpTextEmail);
        final EditText editTextName = (EditText)findViewById(R.id.rpTextName);
        final EditText editTextSource = (EditText)findViewById(R.id.rpTextSource);
        final EditText editTextValue = (EditText)findViewById(R.id.rpTextValue);
        final EditText editTextReason = (EditText)findViewById(R.id.rpTextReason);

        if (b!=null) {
            if (b.containsKey("item_type")) {
                itemType = b.getInt("item_type");
                // The id and time are read only when "item_type" is present; otherwise both stay
                // 0.
                itemId = b.getInt("id");
                itemTime = b.getLong("time");

                if (itemType==sensorType) {
                    // Задаем заголовок "Сенсор"
                    setTitle(R.string.rpTitleSensor);
                    // Скрываем поле "Причина"
                    fieldReason.setVisibility(View.GONE);
                    editTextReason.setVisibility(View.GONE);
                    // Показываем поле "Источник данных"
                    fieldSource.setVisibility(View.VISIBLE);
                    editTextSource.setVisibility(View.VISIBLE);
                    // Показываем поле "Значение"
                    fieldValue.setVisibility(View.VISIBLE);
                    editTextValue.setVisibility(View.VISIBLE);
                }
                if (itemType==cameraType) {
                    // Задаем заголовок "Камера"
                    setTitle(R.string.rpTitleCamera);
                    // Показываем поле "Причина"
                    fieldReason.setVisibility(View.VISIBLE);
                    editTextReason.setVisibility(View.VISIBLE);
                    // Скрываем поле "Источник данных"
                    fieldSource.setVisibility(View.GONE);
                    editTextSource.setVisibility(View.GONE);
                    // Скрываем поле "Значение"
                    fieldValue.setVisibility(View.GONE);
                    editTextValue.setVisibility(View.GONE);
                }
            }
        }

        Button buttonOk = (Button)findViewById(R.id.rpBtnOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is validated, sent or closed unless AppUtils.checkRulesAccepted returns
                // true.
                if (AppUtils.checkRulesAccepted(ReportActivity.this, prefs)) {
                    // All three fields are read whatever the type, but each branch below uses only
                    // its own fields. Hidden fields are simply ignored.
                    String source = editTextSource.getText().toString();
                    String value = editTextValue.getText().toString();
                    String reason = editTextReason.getText().toString();

                    Resources res = getResources();
                    String email = editTextEmail.getText().toString();
                    String name = editTextName.getText().toString();


                    if (itemType == sensorType) {
                        if (source.equals("")) {
                            AppUtils.showToast(ReportActivity.this, res.getString(R.string.rpErrorSource));
                            return;
                        }
                        if (value.equals("")) {
                            AppUtils.showToast(ReportActivity.this, res.getString(R.string.rpErrorValue));
                            return;
                        }
                        // The value must parse as a Java double. "12.5" gives 12.5, while "12,5"
                        // throws, shows the value error and keeps the form open.
                        double number;
                        try {
                            number = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                            AppUtils.showToast(ReportActivity.this, res.getString(R.string.rpErrorValue));
                            return;
                        }
                        // For sensors, the source text is sent as "problem" and the parsed number
                        // is sent as "value".
                        sendComplaint(ReportActivity.this, itemId, itemType, itemTime, email, name, source, number);
                    }

                    if (itemType == cameraType) {
                        if (reason.equals("")) {
                            AppUtils.showToast(ReportActivity.this, res.getString(R.string.rpErrorReason));
                            return;
                        }
                        // Камеры передаются с отрицательным id
                        itemId = -itemId;
                        // The reason is sent as "problem". The value 0 is ignored because
                        // sendComplaint adds "value" only for type 0.
                        sendComplaint(ReportActivity.this, itemId, itemType, itemTime, email, name, reason, 0);
                    }
                    // The activity finishes whether or not sendComplaint actually sent anything,
                    // since the network check happens inside sendComplaint.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        Button buttonCancel = (Button)findViewById(R.id.rpBtnCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The receiver is created here but is active only between onStart and onStop, where it is
        // registered and unregistered.
        resultReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action==null)
                    return;

                // Only broadcasts with the action "HttpMapsActivity" are handled. This matches the
                // tag given to ServerMessage in sendComplaint.
                if (action.equals("HttpMapsActivity")) {
                    String result = intent.getStringExtra("extra_result");
                    // The "extra_result" string is wrapped in a ServerMessage, whose answer and
                    // error fields drive the toasts.
                    showResponse(new ServerMessage(result));
                }
            }
        };
        AppUtils.saveActiveTime(prefs);
    }

    /**
     * Any answer containing "OK" anywhere counts as sent. An empty answer shows no toast. A
     * non-empty error is shown on its own toast, so one reply can produce two toasts.
     */
    private void showResponse(ServerMessage response) {
        if (!response.answer.isEmpty()) {
            if (response.answer.contains("OK")) {
                AppUtils.showToast(this, getResources().getString(R.string.rpToastMessageSend));
            } else {
                AppUtils.showToast(this, getResources().getString(R.string.rpToastMessageNotSend));
            }
        }

        if (!response.error.isEmpty()) {
            AppUtils.showToast(this, response.error);
        }
    }

    private void sendComplaint(Context context, int id, int itemType, long itemTime, String email, String name, String source, double value) {
        // Without a network connection nothing is sent and no message is shown.
        if (AppUtils.isNetworkConnected(context)) {

            try {
                JSONObject o = new JSONObject();
                o.put("cmd", "sendComplaint");
                o.put("uuid", AppUtils.getUuidHash(context));
                o.put("api_key", "YOUR_API_KEY");
                o.put("id", id);
                o.put("name", name);
                o.put("email", email);
                o.put("problem", source);
                // The numeric value is added only for sensors (type 0). Camera complaints carry
                // just the reason text in "problem".
                if (itemType == 0)
                    o.put("value", value);
                o.put("time", itemTime);

                // The "HttpMapsActivity" tag must match the action that resultReceiver filters on,
                // or the reply will not be shown here.
                ServerMessage query = new ServerMessage(o.toString(), "HttpMapsActivity", 1, 0, 0L, "");
                // The request is sent only when the built request string is not empty.
                if (!query.request.isEmpty()) {
                    RequestSender.sendRequest(this, query, false);
                }
            } catch (JSONException jsonEx) {
                AppUtils.logMessage("ReportActivity", "json error in GetSensorLog");
            }
        }
    }

    @Override
    protected void onStart() {
        // The receiver listens only for the "HttpMapsActivity" action and is registered through
        // LocalBroadcastManager, so it receives only in-process broadcasts.
        if (resultReceiver!=null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("HttpMapsActivity");

            LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        }

        super.onStart();
    }


    @Override
    protected void onStop() {
        // This unregistration pairs with the registration in onStart, so the receiver is inactive
        // whenever the activity is stopped.
        if (resultReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        }

        super.onStop();
    }

    /**
     * The field is assigned in onCreate before onStart first runs. onStart and onStop still check
     * it for null before using it.
     */
    private BroadcastReceiver resultReceiver;

}
