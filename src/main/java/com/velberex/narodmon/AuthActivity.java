/*
 * Handles login and registration for the sensor-map service. The login button builds a userLogon
 * JSON request and passes it to RequestSender. The reply arrives as a local broadcast with action
 * "HttpAuthActivity", and handleResponse stores the login, uid and vip flag in the default
 * preferences, then finishes or offers to save the credential. On API 16+ with Play Services,
 * onResume schedules a Credentials API request that can prefill the form. After a successful
 * login, saveCredentials stores the login and hash through the same client. The social sign-in
 * icons clear cached sensor data and hand off to a web URL with result code 3. registerMode and
 * loginSucceeded are static, and onCreate does not reset them.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    /**
     * Static and set in onCreate from AppUtils.getUuidHash. It is used in three places: as the
     * uuid field of the JSON request, as the salt of the password hash, and in the query string of
     * the social sign-in URLs.
     */
    private static String deviceUuid = "";
    /**
     * Set to true when fillCredentials fills the form from a stored credential. In that case the
     * login button sends passwordHash as it is, without hashing it again. Typing in either field
     * clears the flag.
     */
    private static boolean autoFilled = false;
    /**
     * Switches the form between login and registration. It is static and onCreate does not reset
     * it, so updateUi shows whichever mode the last code to touch it left behind.
     */
    private static boolean registerMode = false;
    private BroadcastReceiver resultReceiver = null;
    /**
     * Becomes true when a logon reply carries a login. Up or Back then reports RESULT_OK instead
     * of RESULT_CANCELED and clears the flag again.
     */
    private static boolean loginSucceeded = false;
    /**
     * Set true in onCreate, onStart and onResume, and false in onPause, onStop and onBackPressed.
     * handleResponse touches the UI only while it is true.
     */
    private boolean resumed = false;
    /**
     * Gates the delayed credential request in onResume. It is only ever set true, in onCreate.
     */
    private boolean autoLoginEnabled = true;
    private TextInputEditText loginText;
    private TextInputEditText passwordText;
    private TextView loginTitle;
    private TextView passwordTitle;
    private Button loginButton;
    private TextInputLayout passLayout;
    private CheckBox acceptCheck;
    private Button registerButton;
    /**
     * Holds one of three values. After a manual login it is the hash that was sent. After autofill
     * it is the stored credential password. After registration it is the hash the server returned.
     * saveCredentials stores it as the credential password.
     */
    private String passwordHash;
    /**
     * credentialsClient, handler and credentialTask are created only on API 16+ when Play Services
     * are available. Otherwise they stay null, and onResume checks the same conditions before
     * using them.
     */
    private CredentialsClient credentialsClient = null;
    CredentialRequest credentialRequest = null;
    private SharedPreferences prefs;
    Handler handler;
    Runnable credentialTask;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 26: resolution started for saving credentials
        if (requestCode == 26) {
            if (resultCode == RESULT_OK)
                AppUtils.logMessage("Auth", "SAVE: OK");
            else
                AppUtils.logMessage("Auth", "SAVE: Canceled by user");

            finish();
        }
    }

    /**
     * Builds the request body with cmd "userLogon", the device uuid, the API key, the app language
     * and the login. The "hash" key is added only when passHash is non-empty, which is what
     * registration requests rely on, since they send an empty hash.
     */
    private String buildLoginJson(String login, String passHash) throws JSONException {
        JSONObject json = new JSONObject();
        String language = AppUtils.getAppLanguage(this);

        json.put("cmd", "userLogon");
        json.put("uuid", deviceUuid);
        json.put("api_key", "YOUR_API_KEY");
        json.put("lang", language);
        json.put("login", login);

        if (!passHash.isEmpty())
            json.put("hash", passHash);

        return json.toString();
    }

    /**
     * Dispatches on the reply type. Type 0 is an error reply and type 5 is the logon reply that
     * sendLogon requested. Any other type is ignored.
     */
    private void handleResponse(ServerMessage msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AuthActivity.this);

        switch (msg.resultType) {
            // error reply
            case 0:
                // An error reply with empty text shows nothing.
                if (!msg.error.isEmpty()) {
                    alertDialog.setTitle(R.string.apAuthFailTitle);
                    alertDialog.setMessage(msg.error);
                    alertDialog.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setCancelable(true);

                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        AppUtils.logMessage("AuthActivity", "error show fail dialog");
                    }
                }
                break;

            // logon reply
            case 5:
                try {
                    // Parse failures of msg.answer, and any exception thrown while handling the
                    // reply, fall through to the catch below and are only logged.
                    JSONObject json = new JSONObject(msg.answer);
                    if (json.has("login")) {
                        String login = json.optString("login", "");

                        // The preferences are written whenever the reply has a "login" key, even
                        // when the activity is no longer resumed. A missing uid is stored as 0,
                        // and vip is true only when the value is 1.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("login", login);
                        editor.putInt("my_uid", json.optInt("uid", 0));
                        editor.putBoolean("vip", json.optInt("vip", 0) == 1);
                        editor.apply();
                        loginSucceeded = true;

                        // UI reactions are skipped when the reply arrives after onPause or while
                        // the activity is finishing. In that case only the stored preferences
                        // change.
                        if (resumed && !isFinishing()) {
                            if (!login.isEmpty()) {
                                setResult(RESULT_OK);
                                if (registerMode) {
                                    // For registration, the server supplies the hash, and it
                                    // replaces passwordHash so that it can be offered for saving
                                    // once the user dismisses the dialog.
                                    passwordHash = json.optString("hash", "");
                                    alertDialog.setTitle(R.string.apAuthSuccessTitle);
                                    alertDialog.setMessage(R.string.apAuthSuccessMessage);
                                    alertDialog.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The credential is saved only with a non-empty hash,
                                            // API 16+ and Play Services. saveCredentials then
                                            // finishes the screen itself. Otherwise registerMode
                                            // is cleared and the screen closes.
                                            if (!passwordHash.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                                                    AppUtils.isPlayServicesAvailable(AuthActivity.this)) {
                                                saveCredentials(login, passwordHash);
                                            } else {
                                                registerMode = false;
                                                finish();
                                            }
                                        }
                                    });
                                    // The dialog cannot be cancelled, so its OK button is the only
                                    // way forward and the save-or-finish step always runs.
                                    alertDialog.setCancelable(false);

                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        AppUtils.logMessage("AuthActivity", "error show ok dialog");
                                    }
                                } else if (!autoFilled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                                        AppUtils.isPlayServicesAvailable(this)) {
                                    saveCredentials(login, passwordHash);
                                } else {
                                    finish();
                                }
                            } else {
                                // An empty login in the reply means the logon failed. In
                                // registration mode a failure dialog is shown, and its OK button
                                // refreshes the form.
                                if (registerMode) {
                                    alertDialog.setTitle(R.string.apAuthFailTitle);
                                    alertDialog.setMessage(R.string.apAuthFailText);
                                    alertDialog.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateUi();
                                        }
                                    });
                                    alertDialog.setCancelable(true);

                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        AppUtils.logMessage("AuthActivity", "error show fail dialog");
                                    }
                                }
                                // When an autofilled credential was rejected, the stored
                                // credential is deleted. It is addressed by the fixed id
                                // "sensormap", the same id saveCredentials uses.
                                if (autoFilled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                                        AppUtils.isPlayServicesAvailable(this)) {
                                    Credential credential = new Credential.Builder("sensormap")
                                            .build();
                                    credentialsClient.delete(credential);
                                }
                            }
                        }
                        updateUi();
                    }
                } catch (Exception ex) {
                    AppUtils.logMessage("Auth", "error in proc wfLogon");
                }
                break;
        }
    }

    /**
     * Sends the request only when AppUtils reports a network connection; otherwise it shows a
     * no-internet toast. The action "HttpAuthActivity" and type 5 passed to ServerMessage match
     * the receiver's filter and the case 5 branch in handleResponse.
     */
    private void sendLogon(String login, String passHash) {
        String requestUrl;
        boolean isConnected = AppUtils.isNetworkConnected(this);

        if (isConnected) {
            try {
                requestUrl = buildLoginJson(login, passHash);
            } catch (JSONException e) {
                // A JSON failure leaves an empty request string. The send below is skipped
                // whenever msg.request is empty.
                requestUrl = "";
                AppUtils.logMessage("GetUserLogon_login", "json error");
            }

            ServerMessage msg = new ServerMessage(requestUrl, "HttpAuthActivity",
                    5, 0, 0, "");
            requestUrl = msg.request;

            if (!requestUrl.isEmpty())
                RequestSender.sendRequest(this, msg, false);
        } else
            AppUtils.showToast(this, getResources().getString(R.string.reNoInternet));
    }

    /**
     * Syncs the form with registerMode. Registration hides the password title, the password field,
     * its layout and the register button, and relabels the main button. The checkbox is set from
     * "accept_rules", which defaults to true.
     */
    private void updateUi() {
        ActionBar actionBar;

        // setChecked fires the checkbox listener only when the state actually changes. That
        // listener writes the rules preference and enables or disables both buttons.
        acceptCheck.setChecked(prefs.getBoolean("accept_rules", true));
        actionBar = getSupportActionBar();

        if (registerMode) {
            loginTitle.setText(R.string.apRegisterTitle);
            passwordTitle.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            loginButton.setText(R.string.apBtnCreate);
            passLayout.setVisibility(View.GONE);
            if (actionBar != null)
                actionBar.setTitle(R.string.apRegisterPageTitle);
        } else {
            passLayout.setVisibility(View.VISIBLE);
            loginTitle.setText(R.string.apLoginTitle);
            passwordTitle.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.apBtnLogin);
            if (actionBar != null)
                actionBar.setTitle(R.string.apTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        setContentView(R.layout.activity_auth);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must be set before any request or hash is built, because both read deviceUuid.
        deviceUuid = AppUtils.getUuidHash(this);
        loginButton = findViewById(R.id.apBtnLogin);
        loginText = findViewById(R.id.apLoginText);
        passwordTitle = findViewById(R.id.apPasswordTitle);
        passwordText = findViewById(R.id.apPasswordText);
        loginTitle = findViewById(R.id.apLoginTitle);
        registerButton = findViewById(R.id.apBtnRegister);
        passLayout = findViewById(R.id.apPassLayout);
        // updateUi reads acceptCheck, which is assigned further down. That is fine here because
        // the click can only happen after onCreate has finished.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerMode = true;
                updateUi();
            }
        });

        // Only this flag is reset for a new screen. registerMode and loginSucceeded keep their
        // static values.
        autoFilled = false;

        TextView privacy = findViewById(R.id.apAcceptText);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.apTitle);
            AppUtils.applyToolbarColor(this, actionBar, null);
        }

        resumed = true;
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless AppUtils.checkRulesAccepted approves. The same gate
                // guards every social sign-in icon.
                boolean isOk = AppUtils.checkRulesAccepted(AuthActivity.this, prefs);
                if (isOk) {
                    AppUtils.setRulesAccepted(prefs, true);
                    AppUtils.hideKeyboard(AuthActivity.this);
                    String login = loginText.getText().toString();

                    if (!login.isEmpty()) {
                        // An autofilled form sends the stored hash directly, ignoring the
                        // "*********" placeholder in the password field.
                        if (autoFilled) {
                            sendLogon(login, passwordHash);
                        } else {
                            String password = passwordText.getText().toString();

                            // Registration sends only the login. A login attempt with an empty
                            // password sends nothing.
                            if (registerMode) {
                                sendLogon(login, "");
                            } else if (!password.equals("")) {
                                // Hash = md5Hex(deviceUuid + md5Hex(password)). The password is
                                // hashed first, the device uuid is prepended to the hex digest,
                                // and the result is hashed again, so the same password gives a
                                // different hash on each device.
                                String passHash = AppUtils.md5Hex(deviceUuid + AppUtils.md5Hex(password));
                                sendLogon(login, passHash);
                                passwordHash = passHash;
                            }
                        }
                    }
                }
            }
        });

        ImageView vkAuth = findViewById(R.id.apVKAuth);
        ImageView googleAuth = findViewById(R.id.apGoogleAuth);
        ImageView fbAuth = findViewById(R.id.apFBAuth);
        ImageView yaAuth = findViewById(R.id.apYandexAuth);
        ImageView mmAuth = findViewById(R.id.apMailAuth);

        acceptCheck = findViewById(R.id.apAcceptCheck);
        // Attached before updateUi is called at the end of onCreate, so the first sync of the
        // checkbox also enables or disables the login and register buttons.
        acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.setRulesAccepted(prefs, isChecked);
                loginButton.setEnabled(isChecked);
                registerButton.setEnabled(isChecked);
            }
        });

        loginText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Editing the login after an autofill clears the placeholder password and the
                // flag. The stored hash is then no longer sent with a different login.
                if (autoFilled)
                    passwordText.setText("");
                autoFilled = false;
                return false;
            }
        });

        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                autoFilled = false;
                return false;
            }
        });

        autoLoginEnabled = true;
        updateUi();

        // Shared query string for the social sign-in URLs: the device uuid, plus the redirect
        // target that the site sends the browser back to.
        String requestUrlCommon = "?uuid=" + deviceUuid + "&redirect=https://sensormap.example/app_android";
        vkAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOk = AppUtils.checkRulesAccepted(AuthActivity.this, prefs);
                if (isOk) {
                    AppUtils.setRulesAccepted(prefs, true);
                    clearCache();
                    // Opens the provider page in a browser, then returns result code 3, zeroes the
                    // init interval and closes. If no app can open the URL, the exception skips
                    // those steps and the screen stays open.
                    String requestUrl = "https://sensormap.example/authvk" + requestUrlCommon;
                    Intent vkAuth = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    try {
                        startActivity(vkAuth);
                        setResult(3);
                        resetInitInterval();
                        finish();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        });

        googleAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOk = AppUtils.checkRulesAccepted(AuthActivity.this, prefs);
                if (isOk) {
                    AppUtils.setRulesAccepted(prefs, true);
                    // Unlike the other providers, this one starts no activity. It passes the URL
                    // intent back to the caller as the result data with code 3, and it does not
                    // call resetInitInterval.
                    clearCache();
                    String requestUrl = "https://sensormap.example/authgp" + requestUrlCommon;
                    Intent gpAuth = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    try {
                        setResult(3, gpAuth);
                        finish();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        });

        fbAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOk = AppUtils.checkRulesAccepted(AuthActivity.this, prefs);
                if (isOk) {
                    AppUtils.setRulesAccepted(prefs, true);
                    clearCache();
                    String requestUrl = "https://sensormap.example/authfb" + requestUrlCommon;
                    Intent fbaAuth = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    try {
                        startActivity(fbaAuth);
                        setResult(3);
                        resetInitInterval();
                        finish();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        });

        yaAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOk = AppUtils.checkRulesAccepted(AuthActivity.this, prefs);
                if (isOk) {
                    AppUtils.setRulesAccepted(prefs, true);
                    clearCache();
                    String requestUrl = "https://sensormap.example/authyd" + requestUrlCommon;
                    Intent yaAuth = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    try {
                        startActivity(yaAuth);
                        setResult(3);
                        resetInitInterval();
                        finish();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        });

        mmAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOk = AppUtils.checkRulesAccepted(AuthActivity.this, prefs);
                if (isOk) {
                    AppUtils.setRulesAccepted(prefs, true);
                    clearCache();
                    String requestUrl = "https://sensormap.example/authmm" + requestUrlCommon;
                    Intent mmAuth = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    try {
                        startActivity(mmAuth);
                        setResult(3);
                        resetInitInterval();
                        finish();
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            }
        });

        // Turns each "HttpAuthActivity" broadcast into a ServerMessage from its "extra_result"
        // string. Because the receiver is registered only between onStart and onStop, replies sent
        // while the activity is stopped are not received.
        resultReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();

                if ((act != null) && act.equals("HttpAuthActivity")) {
                    ServerMessage msg = new ServerMessage(intent.getStringExtra("extra_result"));
                    handleResponse(msg);
                }
            }
        };

        // Below API 16 the credential objects stay null. onResume repeats this version check
        // before posting credentialTask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        if (AppUtils.isPlayServicesAvailable(this)) {
            credentialsClient = Credentials.getClient(this);

            credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true).build();
            handler = new Handler();
            // Each run asks for password-based credentials. Only a successful, non-null result
            // reaches fillCredentials, and failures are ignored.
            credentialTask = new Runnable() {
                @Override
                public void run() {
                    credentialsClient.request(credentialRequest)
                            .addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                                @Override
                                public void onComplete(Task<CredentialRequestResponse> task) {
                                    if (task.isSuccessful() && (task.getResult() != null)) {
                                        Credential credential = task.getResult().getCredential();
                                        fillCredentials(credential);
                                    }
                                }
                            });
                }
            };
        }
    }

    /**
     * Clears the RequestSender cache, zeroes the "appInit_req" preference and empties the sensor
     * lists held in MainActivity's static fields. Every social sign-in calls it before leaving the
     * screen.
     */
    private void clearCache() {
        RequestSender.clearCache(this);
        prefs.edit().putLong("appInit_req", 0).apply();
        MainActivity.allSensors.clear();
        MainActivity.mySensors.clear();
        MainActivity.cmdDevices.clear();
        MainActivity.camSensors.clear();
        MainActivity.currentList.clear();
        MainActivity.favSensors.clear();
        MainActivity.deviceSensors.clear();
    }

    private void fillCredentials(Credential credential) {
        // A null account type marks a password credential in the Credentials API, so credentials
        // from identity providers are ignored.
        if ((credential != null) && (credential.getAccountType() == null)) {
            String login = credential.getName();
            String password = credential.getPassword();

            if ((login != null) && (password != null) && !login.isEmpty() &&
                    !password.isEmpty()) {
                autoFilled = true;
                loginText.setText(login);
                // The field shows a fixed mask. The stored value, which saveCredentials wrote as
                // the hash, goes to passwordHash and is sent without rehashing.
                passwordText.setText("*********");
                passwordHash = password;
            }
        }
    }

    /**
     * The Credentials API may save directly or ask the user first. A ResolvableApiException starts
     * that prompt with request code 26 and returns without finishing, because onActivityResult
     * finishes the screen instead. Every other outcome clears registerMode and finishes here.
     */
    private void saveCredentials(String login, String password) {
        if ((login != null) && (password != null) && !login.isEmpty() && !password.isEmpty()) {
            Credential credential = new Credential.Builder("sensormap")
                    .setName(login)
                    .setPassword(password)
                    .build();

            credentialsClient.save(credential)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(AuthActivity.this, "Credentials saved", Toast.LENGTH_SHORT).show();
                            } else {
                                Exception e = task.getException();
                                if (e instanceof ResolvableApiException) {
                                    ResolvableApiException rae = (ResolvableApiException) e;

                                    try {
                                        rae.startResolutionForResult(AuthActivity.this, 26);
                                        registerMode = false;
                                        return;
                                    } catch (IntentSender.SendIntentException ex) {
                                        AppUtils.logMessage("Auth", "Failed to send resolution: " + ex);
                                        Toast.makeText(AuthActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (registerMode) {
                                    registerMode = false;
                                }
                            }
                            registerMode = false;
                            finish();
                        }
                    });
        }
    }

    /**
     * Zeroes "pref_appInit_interval" in the default preferences. The social sign-ins that launch a
     * browser call it before finishing.
     */
    private void resetInitInterval() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_appInit_interval", 0);
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow behaves like Back. In registration mode it returns to the login form;
        // otherwise it closes the screen, reporting RESULT_OK only if a login succeeded.
        if (id == android.R.id.home) {
            if (!registerMode) {
                if (loginSucceeded)
                    setResult(RESULT_OK);
                else
                    setResult(Activity.RESULT_CANCELED);

                loginSucceeded = false;
                finish();
            } else {
                registerMode = false;
                updateUi();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!registerMode) {
            if (loginSucceeded)
                setResult(RESULT_OK);
            else
                setResult(Activity.RESULT_CANCELED);

            // The flag is cleared once it has been reported, so a later instance starts by
            // reporting RESULT_CANCELED.
            loginSucceeded = false;
            resumed = false;
            super.onBackPressed();
        } else {
            registerMode = false;
            updateUi();
        }
    }

    @Override
    protected void onStart() {
        resumed = true;
        // resultReceiver is created in onCreate before any early return, so it is registered on
        // every start.
        if (resultReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("HttpAuthActivity");
            LocalBroadcastManager.getInstance(this).
                    registerReceiver(resultReceiver, intentFilter);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        resumed = false;
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(this).
                    unregisterReceiver(resultReceiver);
        }

        try {
            // Removes a credential request that is still pending from onResume, so it cannot run
            // after the screen is stopped.
            if ((handler != null) && (credentialTask != null)) {
                handler.removeCallbacks(credentialTask);
            }
        } catch (Exception ex) {
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) &&
                (autoLoginEnabled) && AppUtils.isPlayServicesAvailable(this)) {
            // The condition matches the one in onCreate, so handler and credentialTask exist here.
            // Each resume posts a new request after a 500 ms delay.
            handler.postDelayed(credentialTask, 500);
        }
        resumed = true;
        AppUtils.saveActiveTime(prefs);
        super.onResume();
    }
}
