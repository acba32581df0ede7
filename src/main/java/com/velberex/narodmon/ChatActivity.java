/*
 * Shows one message dialog, lets the user send text with an optional picked image, and reloads the
 * list when the server answers. Dialog id, recipient uid or login, subject and title come from
 * intent extras in onCreate. The dialog is fetched by requestDialog and sends are built by
 * sendMessageToUid or sendMessageToUser; all of these go through RequestSender with reply action
 * "HttpChatActivity". The receiver gets that reply as a local broadcast and passes it to
 * handleResponse, which picks the branch by resultType (15 for a dialog load, 16 for a send). The
 * messages list, the sendInProgress flag and attachedImage are shared across these paths, and the
 * receiver is only registered between onStart and onStop.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop; it handles both the
     * reload notice and the HTTP replies for this screen.
     */
    private BroadcastReceiver _messageReceiver;

    /**
     * Read from the "dialog_id" extra. A value of 0 makes requestDialog skip the network and only
     * drop the loading placeholder; the value is also sent as uniqueID with each message and used
     * for marking read and hiding.
     */
    private int dialogId;
    /**
     * Recipient uid, used for sending only when userName is empty; canAttachImages also checks it.
     */
    private int toUid;
    private String subject;
    /**
     * Starts at 0 because the adapter is built before the extras are read; onCreate then pushes
     * the real value with adapter.setUserId.
     */
    private int myUid = 0;

    //users data
    private SharedPreferences prefs;
    /**
     * Cached once in onCreate for requestDialog; the send methods fetch both values again from
     * AppUtils on each call.
     */
    private String language, uuid;

    //ui
    private ProgressBar sendProgress;
    private SwipeRefreshLayout refreshLayout;
    private ImageView attachPreview;
    private ImageButton sendButton;
    private EditText messageText;
    private MessageAdapter adapter;

    /**
     * Content URI from the image picker, or null when nothing is attached. It is cleared by a tap
     * on the preview or after a resultType 16 answer, so an unanswered send keeps it for a retry.
     */
    private Uri attachedImage;

    //variables
    private boolean sendInProgress = false;
    /**
     * Recipient login from the "user_name" extra; when it is non-empty, messages go by login
     * instead of toUid. The send-button handler shadows this name with a local holding the
     * sender's name, which is why it uses this.userName there.
     */
    private String userName = "";
    /**
     * True between onStart and onStop; markDialogSeen reads it after its delay.
     */
    private boolean visible = false;
    /**
     * Set once a send request is dispatched and cleared by handleResponse; onCreate uses it to
     * pick between the progress bar and the send button.
     */
    private boolean messageSending = false;

    /**
     * Backing list shared with the adapter. An item of type -1 is the loading placeholder that
     * loadMessages adds and removeLoadingItem takes away.
     */
    private final List<DeviceItem> messages = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is installed before anything reads resources, so every string and
        // layout this activity loads resolves through it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the storage request made in requestStoragePermission. On a grant the picker
        // opens at once, so the user doesn't have to tap attach a second time.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                AppUtils.logMessage("ChatActivity", "permission denied");
                AppUtils.showToast(this, "PERMISSION DENIED");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 here is the picker started by pickImage. Activity results and permission results
        // use separate codes, so reusing 1 doesn't clash.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            attachedImage = data.getData();

            if (attachedImage != null) {
                // Non-image content is dropped here, so encodeAttachedImage only ever gets a URI
                // that passed this check.
                if (isImageUri(this, attachedImage)) {
                    updateAttachPreview();
                } else {
                    attachedImage = null;
                    updateAttachPreview();
                }
            }
        }
    }

    /**
     * Trusts the provider's MIME type when there is one: "image/png" gives true and
     * "application/pdf" gives false without opening the stream. With no type, it decodes bounds
     * only, so no pixels are allocated, and treats a positive width and height as an image. Any
     * exception gives false.
     */
    private boolean isImageUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String type = resolver.getType(uri);

        if (type != null) {
            return type.startsWith("image/");
        }

        InputStream inputStream = null;

        boolean isImage = false;

        try {
            inputStream = resolver.openInputStream(uri);

            if (inputStream == null) {
                return false;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);
            // Closed here on the normal path. The closeQuietly in finally covers the exception
            // path, and closing twice does no harm.
            inputStream.close();

            isImage = options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception ignored) {
            // Not an image or cannot be opened
        } finally {
            com.google.android.gms.common.util.IOUtils.closeQuietly(inputStream);
        }

        return isImage;
    }

    /**
     * The preview is visible exactly when an attachment is held; its click listener in onCreate
     * clears it.
     */
    private void updateAttachPreview() {
        if (attachedImage != null) {
            attachPreview.setVisibility(View.VISIBLE);
        } else {
            attachPreview.setVisibility(View.GONE);
        }
    }

    /**
     * If write storage is already granted, it goes straight to the picker. Otherwise API 21 and up
     * first shows an explanatory dialog whose OK button makes the request with code 1, and older
     * versions request directly. The answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Проверяем Android версию
            if (Build.VERSION.SDK_INT >= 21) {
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
                    adb.setTitle(R.string.ReqWriteStorageTitle);
                    adb.setMessage(R.string.dlgAttachImage);
                    adb.setPositiveButton(R.string.btnOKreal, (dialog, which) -> {
                        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                        dialog.dismiss();
                    });
                    adb.setNegativeButton(R.string.btnCancel, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    // Not cancelable, so the user must choose OK or Cancel explicitly.
                    adb.setCancelable(false);
                    // Создаем окно
                    try {
                        adb.show();
                    } catch (Exception e) {
                        AppUtils.logMessage("ChatActivity", "error show permission dialog");
                    }
            } else {
                // Выводим окно, не спрашивая пользователся ни о чем
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            }
        } else {
            pickImage();
        }
    }

    private void pickImage() {
        // Picks from the shared external image store; the result comes back in onActivityResult
        // with code 1.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, so the inflated layout picks up the themed
        // attributes such as chart_line used below.
        AppUtils.applyTheme(this, false);

        Resources res = getResources();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(res.getString(R.string.maTitle));
            AppUtils.applyToolbarColor(this, actionBar, null);
        }
        setContentView(R.layout.activity_chat);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        language = AppUtils.getAppLanguage(this);
        uuid = AppUtils.getUuidHash(this);

        ListView listView = (ListView) findViewById(R.id.caList);
        adapter = new MessageAdapter(this, messages, myUid);
        listView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.caSrl);
        attachPreview = (ImageView) findViewById(R.id.caAttachPreview);
        // A tap on the preview removes the attachment, which is the only way to drop it before
        // sending.
        attachPreview.setOnClickListener(v -> {
            attachedImage = null;
            updateAttachPreview();
        });

        updateAttachPreview();

        // Pull to refresh passes reload=true, which makes requestDialog mark the request with a
        // negative widgetAction.
        refreshLayout.setOnRefreshListener(() -> loadMessages(true));

        Bundle extras = getIntent().getExtras();
        // Without extras, dialogId stays 0 and no dialog is loaded.
        if (extras != null) {
            dialogId = extras.getInt("dialog_id", 0);
            toUid = extras.getInt("to", 0);
            subject = extras.getString("subj", "");
            boolean isAdmin = extras.getBoolean("admin", false);
            myUid = extras.getInt("myUID", 0);
            userName = extras.getString("user_name", "");
            adapter.setUserId(myUid);
            if (actionBar != null)
                actionBar.setTitle(isAdmin ? extras.getString("name", getResources().getString(R.string.maTitle)) : getResources().getString(R.string.caDialogTitle) + " " + extras.getString("name", getResources().getString(R.string.maTitle)));
            loadMessages(false);
        }
        AlertHelper.cancelAllNotifications(this);

        CheckBox acceptRules = (CheckBox) findViewById(R.id.caAcceptRules);
        // The preference is written on every toggle; once rules are accepted, the box stays hidden
        // on later opens.
        acceptRules.setOnCheckedChangeListener((buttonView, isChecked) -> AppUtils.setRulesAccepted(prefs, isChecked));
        if (AppUtils.isRulesAccepted(prefs)) {
            acceptRules.setVisibility(View.GONE);
        } else {
            acceptRules.setVisibility(View.VISIBLE);
        }

        messageText = (EditText) findViewById(R.id.caMessageText);
        sendButton = (ImageButton) findViewById(R.id.caSendMessage);
        sendProgress = (ProgressBar) findViewById(R.id.caSendProgress);

        if (messageSending) {
            sendProgress.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            sendProgress.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }

        Drawable buttonImage = sendButton.getDrawable();
        if (buttonImage != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the theme's chart_line
            // colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(AppUtils.getThemeColor(this, R.attr.chart_line), PorterDuff.Mode.SRC_IN);
            buttonImage.setColorFilter(filter);
        }
        // Send flow: hide the keyboard, require accepted rules, ignore empty text or a pending
        // send, then resolve the sender name and route by recipient.
        sendButton.setOnClickListener(view -> {
            AppUtils.hideKeyboard(ChatActivity.this);
            if (AppUtils.checkRulesAccepted(ChatActivity.this, prefs)) {
                acceptRules.setVisibility(View.GONE);
                if (!messageText.getText().toString().isEmpty() && !sendInProgress) {
                    sendInProgress = true;
                    boolean send = true;
                    // Sender name lookup: first "saved_user_name", then "login". Only when both
                    // are empty does the user get a name prompt.
                    String userName = prefs.getString("saved_user_name", "");
                    if (userName.isEmpty()) {
                        userName = prefs.getString("login", "");
                        if (userName.isEmpty()) {
                                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                                alertDialogBuilder.setTitle(R.string.rpFieldName);
                                alertDialogBuilder.setMessage(R.string.msgName);

                                final EditText input = new EditText(this);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                input.setLayoutParams(lp);
                                input.setText(prefs.getString("saved_user_name", ""));
                                alertDialogBuilder.setView(input);
                                alertDialogBuilder.setCancelable(false);

                                alertDialogBuilder.setPositiveButton(R.string.btnOK,
                                        (dialog, id) -> {
                                            String name = input.getText().toString();
                                            // An empty entry aborts and releases the flag. A
                                            // non-empty one is saved first, so the next send skips
                                            // this prompt.
                                            if (!name.equals("")) {
                                                prefs.edit().putString("saved_user_name", name).apply();
                                                // this.userName is the recipient login field, not
                                                // the name just typed; the routing matches the
                                                // direct path below.
                                                if (this.userName.isEmpty()) {
                                                    sendMessageToUid(ChatActivity.this, toUid, name, subject, messageText.getText().toString(), dialogId, encodeAttachedImage());
                                                } else {
                                                    sendMessageToUser(ChatActivity.this, this.userName, name, subject, messageText.getText().toString(), dialogId, encodeAttachedImage());
                                                }
                                            } else {
                                                sendInProgress = false;
                                            }

                                            dialog.dismiss(); });

                                alertDialogBuilder.setNegativeButton(R.string.dlgNegative,
                                        (dialog, id) -> {
                                                sendInProgress = false;
                                                dialog.cancel();
                                        });

                                try {
                                    alertDialogBuilder.show();
                                } catch (Exception e) {
                                    sendInProgress = false;
                                    AppUtils.logMessage("ChatActivity", "nameDialog failed");
                                }
                                // The dialog's OK callback does the send, so the direct path below
                                // is skipped.
                                send = false;
                        }
                    }
                    //send to the user by UID or by login
                    if (send) {
                        // A non-empty recipient login routes by login; otherwise the message goes
                        // to toUid.
                        if (this.userName.isEmpty()) {
                            sendMessageToUid(ChatActivity.this, toUid, userName, subject, messageText.getText().toString(), dialogId, encodeAttachedImage());
                        } else {
                            sendMessageToUser(ChatActivity.this, this.userName, userName, subject, messageText.getText().toString(), dialogId, encodeAttachedImage());
                        }
                    }
                }
            } else {
                acceptRules.setVisibility(View.VISIBLE);
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The bounds check guards against a click that lands while the list is being replaced.
            if (position < messages.size()) {
                DeviceItem item = messages.get(position);

                if (item.gpio != null && !item.gpio.isEmpty()) {
                    try {
                        // gpio holds a JSON array of attachment URLs. Only the first URL is
                        // opened, along with the message body, sender name and time, and non-JSON
                        // content is ignored.
                        JSONArray attachments = new JSONArray(item.gpio);
                        if (attachments.length() > 0) {
                            String imageUrl = attachments.optString(0, "");
                            if (!imageUrl.isEmpty()) {
                                Intent intent = new Intent(ChatActivity.this, ImageViewActivity.class);
                                intent.putExtra("message", item.body);
                                intent.putExtra("link", imageUrl);
                                intent.putExtra("title", item.name);
                                intent.putExtra("time", item.time);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException ignored) {
                        // Ignore broken attachment payloads
                    }
                }
            }
        });

        // Local messages receiver
        _messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // "new_message_received" reloads the dialog; it is also what the hide action
                // broadcasts.
                if (action != null && action.equals("new_message_received")) {
                    loadMessages(true);
                }
                // "HttpChatActivity" is the reply action given to every ServerMessage built in
                // this class, and "extra_result" carries the raw reply.
                if (action != null && action.equals("HttpChatActivity")) {
                    handleResponse(new ServerMessage(intent.getStringExtra("extra_result")));
                }
            }
        };

        AppUtils.saveActiveTime(prefs);
    }

    /**
     * Attaching is allowed for toUid 0, 1 or 2, when the "vip" preference is set, or when any
     * loaded message has liked == 1. While a load is in flight, the list holds only the
     * placeholder, so the last check fails. For example, toUid 57, not VIP and no liked message
     * gives false, and the caller shows the VIP-only toast.
     */
    private boolean canAttachImages() {
        if (toUid == 0 || toUid == 1 || toUid == 2) {
            return true;
        }
        if (prefs.getBoolean("vip", false)) {
            return true;
        }
        for (DeviceItem item : messages) {
            if (item.liked == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is released first, so any reply re-enables sending. A null or empty answer only
     * clears the placeholder and the sending state, and the spinner is stopped and any error text
     * shown whichever branch ran.
     */
    private void handleResponse(ServerMessage answer) {
        sendInProgress = false;
        if (answer.answer != null) {
            if (!answer.answer.isEmpty()) {
                switch (answer.resultType) {
                    case 0:
                        removeLoadingItem();
                        messageSending = false;
                        if (answer.error == null || answer.error.isEmpty()) {
                            showErrorDialog(answer.error);
                        }
                        break;
                    case 15:
                        //Загрузка сообщений в диалоге
                        DeviceListParser.copyList(ChatHelper.loadDialogs(prefs, answer.answer, (answer.errorNumber != 0)), messages, true);
                        AppUtils.sortByTimeAsc(messages);
                        adapter.setItems(messages);
                        markDialogSeen();
                        break;
                    case 16:
                        //Отправка сообщения
                        messageSending = false;
                        // The button and text are reset only when the views exist. loadMessages
                        // then refetches so the sent message appears from the server.
                        if (sendProgress != null && sendButton != null) {
                            sendProgress.setVisibility(View.GONE);
                            sendButton.setVisibility(View.VISIBLE);
                            AppUtils.showToast(this, getResources().getString(R.string.rpToastMessageSend));
                            if (messageText != null) {
                                messageText.setText("");
                            }
                            loadMessages(true);
                        }
                        DeviceItem item = new DeviceItem(6);
                        item.body = answer.topic;
                        item.time = (System.currentTimeMillis() / 1000);
                        item.deviceId = prefs.getInt("my_uid", 0);
                        item.itemId = prefs.getInt("my_uid", 0);
                        item.control = (int) answer.resultValue;
                        // The attachment is dropped only after a send answer, so a failed send
                        // keeps the image for another try.
                        attachedImage = null;
                        updateAttachPreview();
                        break;
                }

            } else {
                removeLoadingItem();
                messageSending = false;
            }
        } else {
            removeLoadingItem();
            messageSending = false;
        }
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
        if (answer.error != null && !answer.error.isEmpty()) {
            showErrorDialog(answer.error);
        }
    }

    /**
     * Only the first placeholder is removed. The adapter is refreshed even when none was found, so
     * it always matches the list.
     */
    private void removeLoadingItem() {
        int item = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).itemType == -1) {
                item = i;
                break;
            }
        }
        if (item != -1) {
            messages.remove(item);
        }
        adapter.setItems(messages);
    }

    /**
     * Clears the list and shows the placeholder before asking, so the user sees a loading row
     * until handleResponse replaces it.
     */
    private void loadMessages(boolean reload) {
        messages.clear();
        messages.add(new DeviceItem(-1));
        adapter.setItems(messages);
        requestDialog(reload);
    }

    /**
     * Builds a getDialog request with resultType 15 and reply action "HttpChatActivity". For a
     * reload, widgetAction becomes -15. With dialogId 0 nothing is sent: the spinner stops and the
     * placeholder goes.
     */
    private void requestDialog(boolean reload) {
        if (dialogId != 0) {
            try {
                JSONObject jsnobject = new JSONObject();
                jsnobject.put("cmd", "getDialog");
                jsnobject.put("lang", language);
                jsnobject.put("uuid", uuid);
                jsnobject.put("api_key", "YOUR_API_KEY");
                jsnobject.put("id", dialogId);
                ServerMessage request = new ServerMessage(jsnobject.toString(), "HttpChatActivity", 15, dialogId, 0, "");
                // An empty request string means ServerMessage produced nothing to send, so only
                // the spinner is stopped; the placeholder stays.
                if (!request.request.isEmpty()) {
                    if (reload) {
                        request.widgetAction = -request.resultType;
                    }
                    RequestSender.sendRequest(this, request, false);
                } else {
                    if (refreshLayout != null) refreshLayout.setRefreshing(false);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("ChatActivity", "json error in GetAppInit");
                if (refreshLayout != null) refreshLayout.setRefreshing(false);
            }
        } else {
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
            removeLoadingItem();
        }
    }

    /**
     * Waits one second and marks the dialog read only if the screen is still visible, so leaving
     * at once doesn't mark it. onStop clears visible before a pending callback runs.
     */
    private void markDialogSeen() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (visible) {
                ChatHelper.markDialogRead(prefs, dialogId);
            }
        }, 1000);
    }

    //send 'message' to user with 'uid'
    private void sendMessageToUid(Context context, int uid, String name, String topic, String messageBody, int uniqueID, String base64Image) {
        if (AppUtils.isNetworkConnected(context)) {
            try {
                JSONObject jsnobject = new JSONObject();
                jsnobject.put("cmd", "sendMessage");
                jsnobject.put("uuid", AppUtils.getUuidHash(context));
                jsnobject.put("lang", AppUtils.getAppLanguage(context));
                jsnobject.put("api_key", "YOUR_API_KEY");
                jsnobject.put("uid", uid);
                jsnobject.put("subj", topic);
                jsnobject.put("body", messageBody);
                jsnobject.put("name", name);
                String email = prefs.getString("saved_user_mail", "");
                if (!email.isEmpty()) {
                    jsnobject.put("email", email);
                }
                // encodeAttachedImage returns "" when there is no usable image, so an empty string
                // means no "images" key is sent.
                if (base64Image != null && !base64Image.isEmpty()) {
                    JSONArray images = new JSONArray();
                    images.put(base64Image);
                    jsnobject.put("images", images);
                }
                //submit to server
                ServerMessage request = new ServerMessage(jsnobject.toString(), "HttpChatActivity", 16, uid, uniqueID, messageBody);
                if (!request.request.isEmpty()) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.caSendNow));
                    // Set only after a request really exists, so handleResponse is the one that
                    // clears it.
                    messageSending = true;
                    RequestSender.sendRequest(this, request, false);
                } else {
                    sendInProgress = false;
                    // no request got - do nothing
                }
            } catch (JSONException e) {
                sendInProgress = false;
                AppUtils.logMessage("ChatActivity", "json error in GetSensorLog");
            }
        } else {
            sendInProgress = false;
            // no internet connection - do nothing
        }
    }

    /**
     * Decodes the whole picked image into a bitmap and base64-encodes it through
     * AppUtils.bitmapToBase64, on the calling thread. Any failure, or no attachment, yields "",
     * which the senders treat as no image.
     */
    private String encodeAttachedImage() {
        if (attachedImage != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), attachedImage);
                if (bitmap != null) {
                    return AppUtils.bitmapToBase64(bitmap);
                }
            } catch (Exception e) {
            }
        }
        return "";
    }

    //send 'message' to user login
    private void sendMessageToUser(Context context, String login, String name, String topic, String messageBody, int uniqueID, String base64Image) {
        if (AppUtils.isNetworkConnected(context)) {
            try {
                JSONObject jsnobject = new JSONObject();
                jsnobject.put("cmd", "sendMessage");
                jsnobject.put("uuid", AppUtils.getUuidHash(context));
                jsnobject.put("lang", AppUtils.getAppLanguage(context));
                jsnobject.put("api_key", "YOUR_API_KEY");
                jsnobject.put("user", login);
                jsnobject.put("subj", topic);
                jsnobject.put("body", messageBody);
                jsnobject.put("name", name);
                String email = prefs.getString("saved_user_mail", "");
                if (!email.isEmpty()) {
                    jsnobject.put("email", email);
                }
                if (base64Image != null && !base64Image.isEmpty()) {
                    JSONArray images = new JSONArray();
                    images.put(base64Image);
                    jsnobject.put("images", images);
                }
                //submit to server
                ServerMessage request = new ServerMessage(jsnobject.toString(), "HttpChatActivity", 16, 0, uniqueID, messageBody);
                if (!request.request.isEmpty()) {
                    RequestSender.sendRequest(this, request, false);
                    AppUtils.showToast(context, context.getResources().getString(R.string.caSendNow));
                    messageSending = true;
                } else {
                    sendInProgress = false;
                }
                // no request got - do nothing
            } catch (JSONException e) {
                sendInProgress = false;
                AppUtils.logMessage("ChatActivity", "json error in GetSensorLog");
            }
        } else {
            sendInProgress = false;
            // no internet connection - do nothing
        }
    }

    private void showErrorDialog(String message) {
        // Skipped while finishing, since the dialog needs a live window; a show failure is only
        // logged.
        if (!isFinishing()) {
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.rpToastMessageNotSend);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton(R.string.btnOKreal,
                    (dialog, id) -> dialog.dismiss());
            try {
                alertDialogBuilder.show();
            } catch (Exception e) {
                AppUtils.logMessage("ChatActivity", "showDialog failed");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        inflateMenus(menu);
        return true;
    }

    /**
     * The menu is cleared and re-inflated on both create and prepare, so the three menus never
     * stack up when it is reopened.
     */
    private void inflateMenus(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.chat_attach, menu);
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        getMenuInflater().inflate(R.menu.chat_hide_dialog, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Edits the sender name the send flow reads first; an empty entry leaves the saved
            // name unchanged.
            case R.id.chatName: {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                alertDialogBuilder.setTitle(R.string.rpFieldName);

                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                input.setText(prefs.getString("saved_user_name", ""));
                alertDialogBuilder.setView(input);

                alertDialogBuilder.setPositiveButton(R.string.btnOK,
                        (dialog, id) -> {
                                String name = input.getText().toString();
                                if (!name.equals("")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("saved_user_name", name);
                                    editor.apply();
                                }

                                dialog.dismiss(); });

                alertDialogBuilder.setNegativeButton(R.string.dlgNegative,
                        (dialog, id) ->  dialog.cancel());

                try {
                    alertDialogBuilder.show();
                } catch (Exception e) {
                    AppUtils.logMessage("ChatActivity", "nameDialog failed");
                }
                return true;
            }
            // Stores the address that both send methods add as "email" when it is non-empty.
            case R.id.chatEmail: {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                alertDialogBuilder.setTitle(R.string.rpFieldEmail);

                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                input.setText(prefs.getString("saved_user_mail", ""));
                alertDialogBuilder.setView(input);

                alertDialogBuilder.setPositiveButton(R.string.btnOK,
                        (dialog, id) -> {
                            String email = input.getText().toString();
                            if (!email.equals("")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("saved_user_mail", email);
                                editor.apply();
                            }

                            dialog.dismiss(); });

                alertDialogBuilder.setNegativeButton(R.string.dlgNegative,
                        (dialog, id) ->  dialog.cancel());

                try {
                    alertDialogBuilder.show();
                } catch (Exception e) {
                    AppUtils.logMessage("ChatActivity", "mailDialog failed");
                }
                return true;
            }
            case R.id.chatAvatar: {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                alertDialogBuilder.setTitle(R.string.chatAvatarTitle);
                alertDialogBuilder.setMessage(R.string.chatAvatarMessage);

                alertDialogBuilder.setPositiveButton(R.string.btnOKreal,
                        (dialog, id) -> {
                            // OK hands off to AppUtils.openGravatar; Cancel just closes the
                            // dialog.
                            AppUtils.openGravatar(ChatActivity.this);
                            dialog.dismiss(); });

                alertDialogBuilder.setNegativeButton(R.string.dlgNegative,
                        (dialog, id) ->  dialog.cancel());

                try {
                    alertDialogBuilder.show();
                } catch (Exception e) {
                    AppUtils.logMessage("ChatActivity", "avatarDialog failed");
                }
                return true;
            }
            case R.id.chatAttach: {
                // Gated by canAttachImages; it then goes through the permission flow to the
                // picker.
                if (canAttachImages()) {
                    requestStoragePermission();
                } else {
                    String text = getResources().getString(R.string.fbOnlyForVip);
                    AppUtils.showLongToast(this, text);
                }
                return true;
            }
            case R.id.chatHide: {
                // Hides the dialog, returns RESULT_OK and finishes. finish only schedules closing,
                // so the broadcast still goes out and listening screens reload their lists.
                ChatHelper.hideDialog(prefs, dialogId);
                setResult(RESULT_OK);
                finish();
                android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("new_message_received"));
                return true;
            }
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, which tells the caller apart from the RESULT_OK of
        // the hide action.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means replies that arrive while the screen
        // is stopped are not handled by this activity.
        visible = true;
        if (_messageReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("new_message_received");
            filter.addAction("HttpChatActivity");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // visible is cleared before unregistering, so a pending markDialogSeen after stop does
        // nothing.
        visible = false;
        if (_messageReceiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
        }
        super.onStop();
    }
}
