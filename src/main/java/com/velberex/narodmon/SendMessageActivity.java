/*
 * Lets the user write a message and send it to the server through RequestSender, with the
 * behaviour chosen by the integer mode read from the launching intent. onCreate reads the mode,
 * fills or locks the subject, restores the saved name and mail, and wires the send and attach
 * buttons. Send checks the input and saves name and mail to preferences. It then builds a
 * sendMessage request, or in mode 1 runs a local command or builds a bugReport request. A picked
 * image, held in imageUri, is attached base64-encoded to either request, and the reply reaches
 * handleResponse through a receiver that is registered only between onStart and onStop.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.logger.memory.LogBuffer;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen for four kinds of message, chosen by the "mode" extra. Server replies come back as a
 * local broadcast with the action "HttpSendMessageActivity", which must match the action passed to
 * every ServerMessage built here.
 */
public class SendMessageActivity extends AppCompatActivity {
    /**
     * Default shared preferences; they hold the saved name and mail, the vip flag, the debug and
     * camera flags, and the stored log text.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int mode = 0;        // 0=вопрос администратору
    // 1=вопрос разработчику (служебные команды и отчёт об ошибке)
    // 2=хочу VIP
    // 3=сообщение пользователю user_id
    private String userId = "1";

    private TextView attachText;
    private EditText subjectText;
    private EditText mailText;
    private EditText nameText;
    private EditText messageText;
    private CheckBox acceptCheck;
    /**
     * Picked image, set in onActivityResult and cleared when the content is not an image or after
     * a successful send; both request builders read it.
     */
    private Uri imageUri;
    /**
     * Created in onCreate, so it is already non-null when onStart registers it.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                AppUtils.logMessage("SendMessage", "permission denied");
                AppUtils.showToast(this, "PERMISSION DENIED");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                this.imageUri = data.getData();
                if (this.imageUri != null) {
                    if (isImageUri(this, imageUri)) {
                        updateAttachText();
                    } else {
                        this.imageUri = null;
                        updateAttachText();
                    }
                }
            }
        }
    }

    /**
     * Trusts the MIME type reported by the resolver when there is one, so image/png passes and
     * video/mp4 fails. Only when no type is known does it open the stream and decode the header.
     * Any exception while opening or decoding counts as not an image.
     */
    private boolean isImageUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        if (type != null) {
            return type.startsWith("image/");
        }
        InputStream stream = null;
        try {
            stream = resolver.openInputStream(uri);
            if (stream == null) {
                return false;
            }
            // decode only the bounds to check that the stream holds an image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // No pixel memory is allocated; decodeStream only fills outWidth and outHeight, and
            // these stay non-positive if the data cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception e) {
            return false;
        } finally {
            com.google.android.gms.common.util.IOUtils.closeQuietly(stream);
        }
    }

    private void updateAttachText() {
        if (imageUri != null) {
            attachText.setText(R.string.smSelect);
        } else {
            attachText.setText(R.string.smNotSelect);
        }
    }

    /**
     * When the permission is already granted, the picker opens at once. Otherwise API 21 and above
     * first show an explaining dialog whose OK button makes the request, and lower levels request
     * it directly. The result returns to onRequestPermissionsResult with code 1.
     */
    private void requestStoragePermission() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 21) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ReqWriteStorageTitle);
                builder.setMessage(R.string.dlgAttachImage);
                builder.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SendMessageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The user must press one of the two buttons; back and outside taps do not close
                // the dialog.
                builder.setCancelable(false);
                // If the dialog cannot be shown, this is only logged and no permission request is
                // made.
                try {
                    builder.show();
                } catch (Exception e) {
                    AppUtils.logMessage("SendMessage", "error show permission dialog");
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            pickImage();
        }
    }

    private void pickImage() {
        // Opens the gallery for external images; the chosen content URI comes back to
        // onActivityResult under request code 1.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it.
        AppUtils.applyTheme(this, false);

        Resources resources = getResources();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(resources.getString(R.string.smTitle));
            AppUtils.applyToolbarColor(this, ab, null);
        }

        setContentView(R.layout.activity_send_message);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefsEditor.apply();

        subjectText = (EditText) this.findViewById(R.id.smSubjText);
        mailText = (EditText) this.findViewById(R.id.smMailText);
        nameText = (EditText) this.findViewById(R.id.smNameText);
        messageText = (EditText) this.findViewById(R.id.smTextMessage);
        acceptCheck = (CheckBox) this.findViewById(R.id.smAccept);
        attachText = (TextView) findViewById(R.id.smAttachText);

        String msgSubject = "";
        Bundle data = this.getIntent().getExtras();
        if (data != null) {
            mode = data.getInt("mode", 0);
            // The subject and user_id extras are read only for mode 3; in other modes userId keeps
            // its default "1".
            if (mode == 3) {
                msgSubject = data.getString("subj", "");
                userId = data.getString("user_id", "1");
            }
        }

        // Modes 1 and 2 lock the subject, which send never reads in those modes. A mode outside
        // 0–3 keeps the layout's subject as it is, and the send switch then does nothing for it.
        switch (mode) {
            case 0: subjectText.setText(R.string.fbTextAskAdmin);
                subjectText.setEnabled(true);
                break;
            case 1: subjectText.setText(R.string.fbTextAskDeveloper);
                subjectText.setEnabled(false);
                break;
            case 2: subjectText.setText(R.string.fbVipReq);
                subjectText.setEnabled(false);
                break;
            case 3: subjectText.setText(msgSubject);
                subjectText.setEnabled(true);
                break;
        }
        // Prefills the name and mail saved by saveUserInfo on an earlier send.
        nameText.setText(prefs.getString("saved_user_name",""));
        mailText.setText(prefs.getString("saved_user_mail", ""));

        final Button sendButton = (Button) findViewById(R.id.smBtnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The accept box is checked first; a blank message is then dropped without any
                // toast.
                if (acceptCheck.isChecked()) {
                    String msgText = messageText.getText().toString();
                    if (!msgText.isEmpty()) {
                        switch (mode) {
                            case 0: {
                                String subjText = subjectText.getText().toString();
                                if (!subjText.isEmpty()) {
                                    saveUserInfo();
                                    // These are literal, case-sensitive substring checks. " app "
                                    // needs a space on each side, so "App" or "app." at the end of
                                    // a sentence does not match.
                                    if (msgText.contains(" app ") ||
                                            msgText.contains("приложен") ||
                                            msgText.contains(" ndroid ")) {
                                        MainActivity.registerDevice(SendMessageActivity.this, "App word in message", "");
                                    }
                                    sendFeedback(SendMessageActivity.this, subjText, msgText);
                                } else {
                                    AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.smErrorSubj));
                                }
                            }
                            break;
                            // In mode 1 the message body is a command for applyCommand, not a
                            // message; any text it does not recognise becomes a bug report.
                            case 1: {
                                saveUserInfo();
                                applyCommand(msgText);
                            }
                            break;
                            case 2: {
                                saveUserInfo();
                                // Mode 2 sends a fixed subject from resources, whatever the
                                // disabled field shows.
                                sendFeedback(SendMessageActivity.this, getResources().getString(R.string.fbVipReqTheme), msgText);
                            }
                            break;
                            case 3: {
                                String subjText = subjectText.getText().toString();
                                if (!subjText.isEmpty()) {
                                    saveUserInfo();
                                    sendFeedback(SendMessageActivity.this, subjText, msgText);
                                } else {
                                    AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.smErrorSubj));
                                }
                            }
                            break;
                        }
                    }
                } else {
                    AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.must_accept));
                }
            }
        });

        final View attachBtn = findViewById(R.id.smAttachBtn);
        attachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In mode 3 only users whose vip preference is true may attach an image; every
                // other mode always reaches the permission step.
                if ((mode == 3) && (!prefs.getBoolean("vip", false))) {
                    AppUtils.showLongToast(SendMessageActivity.this, getResources().getString(R.string.fbOnlyForVip));
                } else {
                    requestStoragePermission();
                }
            }
        });

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ((action != null) && (action.equals("HttpSendMessageActivity"))) {
                    // The result string is parsed into a ServerMessage whose resultType tells
                    // handleResponse which request this reply belongs to.
                    ServerMessage response = new ServerMessage(intent.getStringExtra("extra_result"));
                    handleResponse(response);
                }
            }
        };
        AppUtils.saveActiveTime(prefs);
    }

    /**
     * Any answer containing "OK" anywhere counts as success: the screen shows a toast and closes.
     * A non-empty answer without it shows the failure toast. The error check runs on its own, so
     * an answer toast and an error toast can both appear.
     */
    private void handleResponse(ServerMessage httprecord) {
        if (!httprecord.answer.isEmpty()) {
            String answer = httprecord.answer;

            if (answer.contains("OK")) {
                AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.rpToastMessageSend));
                // 17 = bug report request
                if (httprecord.resultType == 17) {
                    LogBuffer.clear();
                    AppUtils.clearLog(prefs);
                }
                // Clears the attachment so that a later send from a screen that is still open does
                // not resend the same image.
                imageUri = null;
                if (!isFinishing()) {
                    finish();
                }
            } else {
                AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.rpToastMessageNotSend));
            }
        }
        if (!httprecord.error.isEmpty()) {
            AppUtils.showToast(SendMessageActivity.this, httprecord.error);
        }
    }

    /**
     * An empty field does not erase the stored value, so sendFeedback, which reads preferences,
     * still sends the old name or mail after the user clears the field.
     */
    private void saveUserInfo() {
        String userMail = mailText.getText().toString();
        String userName = nameText.getText().toString();
        if ( ! userMail.isEmpty()) {
            prefsEditor.putString("saved_user_mail", userMail);
            prefsEditor.apply();
        }
        if ( ! userName.isEmpty()) {
            prefsEditor.putString("saved_user_name", userName);
            prefsEditor.apply();
        }
    }

    private void applyCommand(String command) {
        // The match is exact and case-sensitive with no trimming, so "Debug_on" or "debug_on "
        // falls to default and sends a bug report.
        switch (command) {
            case "debug_on":
                AppUtils.debugLogging = true;
                prefsEditor.putBoolean("debug", true);
                prefsEditor.apply();
                AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.apDebugEnable));
                break;
            case "debug_off":
                AppUtils.debugLogging = false;
                prefsEditor.putBoolean("debug", false);
                prefsEditor.apply();
                AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.apDebugDisable));
                break;
            case "special_user":
                // Only the stored debug flag is set here; the runtime flag and the toast are left
                // as they are.
                prefsEditor.putBoolean("debug", true);
                prefsEditor.apply();
                break;
            case "unlock_custom_cameras":
                prefsEditor.putBoolean("unlock_custom_cameras", true);
                prefsEditor.apply();
                AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.apToastCustomCamerasUnlocked));
                break;
            case "lock_custom_cameras":
                prefsEditor.putBoolean("unlock_custom_cameras", false);
                prefsEditor.apply();
                AppUtils.showToast(SendMessageActivity.this, getResources().getString(R.string.apCustomCamerasLocked));
                break;
            // The text "1" does nothing at all: no report is sent and the screen stays open.
            case "1":
                break;
            default:
                // Diagnostics are appended to the stored log first, so getLogText below includes
                // them in the report.
                AppUtils.appendLog(prefs,"UUID: " + prefs.getString("md5uuid","null"));
                AppUtils.appendLog(prefs, "APP_VERSION: 1.74");
                AppUtils.appendLog(prefs, "APP_BUILD: 244");
                AppUtils.appendLog(prefs, "BUILD_DATE: "+AppUtils.formatDate(new Date(1548261536203L),"dd.MM.yyyy"));
                AppUtils.appendLog(prefs, "OS_VERSION: "+Build.VERSION.RELEASE);
                AppUtils.appendLog(prefs, "logged: "+Boolean.toString(prefs.getBoolean("logged", false)));
                AppUtils.appendLog(prefs, "lang: "+AppUtils.getAppLanguage(this));
                AppUtils.appendLog(prefs, AppUtils.settingsDump(prefs));
                StringBuilder sb = new StringBuilder(AppUtils.getLogText(prefs)+"\r\n");
                List<String> l = LogBuffer.getLines();
                if (l!=null) {
                    // newest lines first, stop once the report is large enough
                    for (int i = l.size() - 1; i >= 0; i--) {
                        String s = l.get(i);
                        if (s != null) {
                            sb.append('\r');
                            sb.append(s);
                        }
                        // Lines are appended with a '\r' in front, and the check runs after each
                        // append, so the report can pass 3800 by up to one line. For example, a
                        // 3000-character stored log plus lines of 500 reaches 3503 after one line
                        // and 4004 after two, which stops the loop.
                        if (sb.length() > 3800) {
                            break;
                        }
                    }
                }
                // The typed command text goes out as the report's message, and the assembled log
                // goes out as its logs.
                sendBugReport(this, command, sb.toString());
                MainActivity.registerDevice(this, "Report Send", "");
                break;
        }

    }

    /**
     * Does nothing, with no toast, when there is no network, so the screen stays open with the
     * text still in it.
     */
    private void sendFeedback(Context context, String subject, String message) {
        if (AppUtils.isNetworkConnected(context)) {
            try {
                JSONObject json = new JSONObject();
                json.put("cmd", "sendMessage");
                json.put("uuid", AppUtils.getUuidHash(context));
                json.put("lang", AppUtils.getAppLanguage(context));
                json.put("api_key", "YOUR_API_KEY");
                // Mode 3 sends the target user_id as a string; every other mode sends the number
                // 1.
                if (mode == 3) {
                    json.put("uid", userId);
                } else {
                    json.put("uid", 1);
                }
                json.put("subj", subject);
                json.put("body", message);
                // Reads preferences rather than the fields; the caller has just run saveUserInfo,
                // so non-empty fields are already stored.
                String answerMail = prefs.getString("saved_user_mail", "");
                if (!answerMail.isEmpty()) {
                    json.put("email", answerMail);
                }
                String answerName = prefs.getString("saved_user_name", "");
                // Without a saved name, the login preference is used; if both are empty, no name
                // key is sent.
                if (answerName.isEmpty()) {
                    answerName = prefs.getString("login", "");
                }
                if (!answerName.isEmpty()) {
                    json.put("name", answerName);
                }

                if (imageUri != null) {
                    // Any failure while loading or encoding the image is swallowed, and the
                    // message is then sent without the images key.
                    try {
                        Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                        if (imageBitmap != null) {
                            String encoded = AppUtils.bitmapToBase64(imageBitmap);
                            if ((encoded != null) && (!encoded.isEmpty())) {
                                JSONArray images = new JSONArray();
                                images.put(encoded);
                                json.put("images", images);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Type 16 marks a feedback request; the action string makes the reply come back to
                // this activity's receiver.
                ServerMessage httpRecord = new ServerMessage(json.toString(), "HttpSendMessageActivity", 16, 0, 0, "");
                if (!httpRecord.request.isEmpty()) {
                    RequestSender.sendRequest(this, httpRecord, false);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("SendMessage", "json error in GetSensorLog");
            }
        }
    }

    /**
     * Unlike sendFeedback, this does not check the network before sending.
     */
    private void sendBugReport(Context context, String subject, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "bugReport");
            json.put("uuid", AppUtils.getUuidHash(context));
            json.put("api_key", "YOUR_API_KEY");
            json.put("mess", subject);
            // Unix time in seconds, not milliseconds.
            json.put("time", System.currentTimeMillis()/1000L);
            if (imageUri != null) {
                try {
                    Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    if (imageBitmap != null) {
                        String encoded = AppUtils.bitmapToBase64(imageBitmap);
                        if ((encoded != null) && (!encoded.isEmpty())) {
                            JSONArray images = new JSONArray();
                            images.put(encoded);
                            json.put("images", images);
                        }
                    }
                } catch (Exception e) {
                }
            }
            json.put("logs", message);

            ServerMessage httpRecord = new ServerMessage(json.toString(), "HttpSendMessageActivity", 17, 0, 0, "");
            if (!httpRecord.request.isEmpty()) {
                RequestSender.sendRequest(this, httpRecord, false);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("Feedback", "json error in send LOG" );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        if (this.receiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("HttpSendMessageActivity");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (this.receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        }
        super.onStop();
    }

}
