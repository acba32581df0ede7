/*
 * Confirms a stored donation purchase in a service that runs in the foreground from API 26. Each
 * run loads the saved purchases, takes the first one and sends it to the server through
 * RequestSender. The reply returns as a local DonatService broadcast and is parsed in
 * handleResult, where a clean resultType 24 answer triggers a BillingClient consume of the
 * purchase token. Every outcome, including a 15 s timeout, ends in finishService. That method
 * clears the run state, may post a result notification and may schedule another attempt five
 * minutes later through JobScheduler or AlarmManager before stopping the service. The test SKU
 * skips the server step.
 */
package com.velberex.narodmon;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class DonatService extends Service implements PurchasesUpdatedListener
{
    /**
     * Static list of saved purchases, shared with the billing callbacks. onStartCommand appends
     * the purchases loaded from preferences, and the consume callback removes the confirmed one
     * and saves the rest.
     */
    private final static List<com.velberex.narodmon.Purchase> purchaseList = new ArrayList<>();
    /**
     * Non-empty while a check is in progress. finishService sets it back to null, and a start
     * command that arrives meanwhile only logs.
     */
    private String runState;
    private SharedPreferences prefs;
    /**
     * The purchase being confirmed in the current run, taken as the first entry of purchaseList.
     */
    private static com.velberex.narodmon.Purchase pendingPurchase;
    private BillingClient billingClient;
    BroadcastReceiver resultReceiver;
    /**
     * A single 15 s countdown whose interval equals its whole duration, with an empty onTick.
     * onFinish ends the run silently and schedules a retry, covering a server or billing reply
     * that never arrives.
     */
    CountDownTimer timeoutTimer;

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // From API 26 the service runs in the foreground with a payment-check notification under
        // id 6; onStartCommand repeats the same setup.
        if(android.os.Build.VERSION.SDK_INT >= 26)
        {
            String NOTIFICATION_CHANNEL_ID = "narodmon_payment_check";
            AppUtils.ensureNotificationChannel(this, NOTIFICATION_CHANNEL_ID);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            String title = getResources().getString(R.string.app_name);
            notificationBuilder.setContentTitle((CharSequence) title);
            String text = getResources().getString(R.string.srvDonatConfirm);
            notificationBuilder.setContentText(text);
            notificationBuilder.setSmallIcon(R.drawable.outline_attach_money_black_24);
            final int FOREGROUND_SERVICE_ID = 6; // The service ID
            startForeground(FOREGROUND_SERVICE_ID, notificationBuilder.build());
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Server replies come back as a local broadcast with the action DonatService. Its
        // extra_result string is parsed into a ServerMessage and passed to handleResult.
        resultReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if(action != null && action.equals("DonatService"))
                {
                    handleResult(new ServerMessage(intent.getStringExtra("extra_result")));
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DonatService");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);

        timeoutTimer = new CountDownTimer(15 * 1000, 15 * 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) { /* empty */ }
            @Override
            public void onFinish()
            {
                finishService(true, false, true);
            }
        };
    }

    /**
     * An empty answer, any resultType 0 reply and any exception end the run silently with a retry.
     * Only resultType 24 with an answer free of "rror" and "RROR" (which match Error, error and
     * ERROR) moves on to consuming the purchase; a 24 reply that contains them also ends with a
     * retry. Any other resultType is left unhandled here, so the timeout timer ends the run after
     * 15 s.
     */
    private void handleResult(ServerMessage response)
    {
        try
        {
            if(response.answer == null || response.answer.equals(""))
            {
                if(!response.error.isEmpty())
                {
                    AppUtils.showToast(DonatService.this, response.error);
                }
                finishService(true, false, true);
            }
            else
            {
                switch (response.resultType)
                {
                    case 24:
                    {
                        if (response.answer.contains("rror") || response.answer.contains("RROR"))
                        {
                            finishService(true, false, true);
                        }
                        else
                        {
                            startBilling();
                        }
                        break;
                    }
                    case 0:
                    {
                        if (!response.error.isEmpty())
                        {
                            AppUtils.showToast(DonatService.this, response.error);
                        }
                        finishService(true, false, true);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtils.logMessage("DonatService","error in procResult: " + ex.getMessage());
            finishService(true, false, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(android.os.Build.VERSION.SDK_INT >= 26)
        {
            String NOTIFICATION_CHANNEL_ID = "narodmon_payment_check";
            AppUtils.ensureNotificationChannel(this, NOTIFICATION_CHANNEL_ID);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            String title = getResources().getString(R.string.app_name);
            notificationBuilder.setContentTitle((CharSequence) title);
            String text = getResources().getString(R.string.srvDonatConfirm);
            notificationBuilder.setContentText(text);
            notificationBuilder.setSmallIcon(R.drawable.outline_attach_money_black_24);
            final int FOREGROUND_SERVICE_ID = 6; // The service ID
            startForeground(FOREGROUND_SERVICE_ID, notificationBuilder.build());
        }
        // A second start while a run is active changes nothing but the foreground notification.
        // Otherwise the timer restarts and a new run begins.
        if(runState != null && !runState.isEmpty())
        {
            AppUtils.logMessage("DonatService", "service already run");
        }
        else
        {
            timeoutTimer.cancel();
            timeoutTimer.start();
            runState = "run";
            purchaseList.addAll(DonateHelper.loadPurchases(prefs));
            pendingPurchase = DonateHelper.firstPurchase(purchaseList);
            if(pendingPurchase != null)
            {
                // The test SKU skips the server request and goes straight to consuming through
                // billing.
                if(pendingPurchase.sku.equals("android.test.purchased"))
                {
                    startBilling();
                }
                else
                {
                    // Other purchases are sent to the server first, and the reply arrives through
                    // resultReceiver. A null request ends the run with a retry.
                    ServerMessage request = DonateHelper.buildDonateRequest(this, pendingPurchase);
                    if(request != null)
                    {
                        request.widgetAction = -request.resultType;
                        RequestSender.sendRequest(this, request, true);
                    }
                    else
                    {
                        finishService(true, false, true);
                    }
                }
            }
            else
            {
                // Nothing is left to confirm, so the service stops silently and schedules no
                // further check.
                finishService(true, false, false);
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Builds a fresh BillingClient on each call and consumes the token of pendingPurchase once
     * setup reports. The consume response decides the outcome. Code 0 (OK) removes the purchase,
     * saves the remaining list and notifies success, scheduling another check only if purchases
     * remain. Any other code notifies failure and schedules a retry. The connection is ended after
     * either branch.
     */
    private void startBilling()
    {
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(int responseCode, final String purchaseToken)
                    {
                        if(responseCode == 0)
                        {
                            DonateHelper.removePurchase(purchaseList, pendingPurchase);
                            DonateHelper.savePurchases(prefs, purchaseList);
                            finishService(false, true, purchaseList.size() > 0);
                        }
                        else
                        {
                            AppUtils.logMessage("DonatActivity", "CONSUME ERROR: " + responseCode);
                            finishService(true, true, true);
                        }
                        billingClient.endConnection();
                    }
                };
                billingClient.consumeAsync(pendingPurchase.token, consumeResponseListener);
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                finishService(true, false, true);
            }
        });
    }

    /**
     * The common exit for every path. silent suppresses the result notification (id 7, separate
     * from the foreground id 6) and makes stopForeground remove the foreground notification.
     * success picks the confirmed or the error text, and requestNext schedules another attempt in
     * 300 s. runState and the timer are cleared first so that the next start command can begin a
     * new run.
     */
    private void finishService(boolean silent, boolean success, boolean requestNext)
    {
        runState = null;
        timeoutTimer.cancel();
        if(!silent)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(DonatService.this, "narodmon_payment_check")
                    .setContentTitle((CharSequence) getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.outline_attach_money_black_24);
            if (success)
                builder.setContentText(getResources().getString(R.string.dsPaymentConfirmed));
             else
                builder.setContentText(getResources().getString(R.string.dsPaymentError));
            NotificationManager nm = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            if (nm != null)
            {
                nm.notify(7, builder.build());
            }
        }
        if(requestNext)
            scheduleNextCheck();

        if(android.os.Build.VERSION.SDK_INT >= 26)
        {
            stopForeground(silent);
        }

        stopSelf();
    }

    /**
     * Plans the next check 300000 ms (five minutes) ahead. On API 21 and above it cancels job 3492
     * and schedules it again for JobDonat, so only one such job is pending. Below that it sets a
     * one-shot RTC alarm that restarts this service, and that alarm does not wake a sleeping
     * device.
     */
    private void scheduleNextCheck()
    {
        if (android.os.Build.VERSION.SDK_INT > 20)
        {
            ComponentName serviceComponent = new ComponentName(this, JobDonat.class);
            JobInfo.Builder builder = new JobInfo.Builder(3492, serviceComponent);
            builder.setMinimumLatency(300000);
            JobScheduler jobScheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
            if(jobScheduler != null)
            {
                try
                {
                    jobScheduler.cancel(3492);
                }
                catch(Exception ex)
                {
                    AppUtils.logMessage("DonatService", "error removing job");
                }
                jobScheduler.schedule(builder.build());
                AppUtils.logMessage("DonatService", "Donat job planned to 300s");
            }
            else
                AppUtils.logMessage("DonatService", "jobScheduler is null");
        }
        else
        {
            AppUtils.logMessage("DonatService", "plan next");
            PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, DonatService.class), 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null)
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 300000L, pi);
            else
                AppUtils.logMessage("DonatService", "alarmManager is null!");
        }
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // service.
        if(resultReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    /**
     * Required by the listener passed to BillingClient. This class never launches a purchase flow,
     * so there is nothing to handle here.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
    {

    }
}
