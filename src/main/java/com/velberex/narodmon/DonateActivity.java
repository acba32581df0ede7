/*
 * Lists donation products from Google Play Billing, lets the user pick one, and runs the purchase
 * flow. The screen is driven by the integer `step`, which `updateView` turns into one of several
 * layouts. `connectBilling` connects to the billing service, queries the fixed SKU list, and fills
 * the shared `items` and `skuDetails` lists. `DonateAdapter` draws `items` directly.
 * `onPurchasesUpdated` stores each completed purchase in shared preferences and starts
 * `DonatService`, while `restorePurchases` consumes owned purchases and removes them from that
 * store.
 */
package com.velberex.narodmon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class DonateActivity extends AppCompatActivity
        implements View.OnClickListener, PurchasesUpdatedListener {

    /**
     * Rows shown by the adapter: valid store products plus the two static entries, ordered by
     * `DonateHelper.sortByRank`. `getCount` reads this list, so it must be changed before
     * `notifyDataSetChanged`.
     */
    private final List<SkuItem> items = new ArrayList<>();
    private BillingClient billingClient;
    private DonateAdapter adapter;

    private TextView infoView;
    private LinearLayout itemsLayout;
    private TextView extendSummaryView;
    private TextView extendTitleView;
    private TextView extendTextView;
    private TextView inputHintView;
    private EditText inputView;
    private Button donateButton;
    private LinearLayout extendLayout;

    /**
     * Item chosen in the list. It is never null: `onCreate` and `onBackPressed` replace it with an
     * empty `SkuItem`, and its sku, price and amount are read during the purchase.
     */
    private SkuItem selectedItem;
    /**
     * Screen state read by `updateView` and `onBackPressed`. 0 is the list, 1 is item details, 2
     * waits for the store, 3 is a store error, and 4 to 7 show other info messages.
     */
    private int step;

    /**
     * Raw store details kept alongside `items`, because `startPurchase` needs the `SkuDetails`
     * object, not the `SkuItem`, to launch billing.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();

    private CountDownTimer retryTimer;
    /**
     * Doubled on each timer finish. `onBillingServiceDisconnected` restarts the timer only while
     * this is below 8000, so starting from 250 there are at most five retries (250, 500, 1000,
     * 2000, 4000).
     */
    private long retryDelayMs = 250;

    /**
     * Wraps the base context so the activity's resources follow the locale chosen by
     * `LocaleContextWrapper`.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = LocaleContextWrapper.wrap(newBase);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.dnHelp));
            AppUtils.applyToolbarColor(this, actionBar, null);
        }
        setContentView(R.layout.activity_donate);
        // State is restored only when both "donate" and "step" were saved. Otherwise the screen
        // starts at step 2, waiting for the store, with an empty selection.
        boolean isCreation = true;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("donate")) {
                if(savedInstanceState.containsKey("step")) {
                    step = savedInstanceState.getInt("step");
                    String sku = savedInstanceState.getString("donate", "");
                    // Rebuilds the selection from the JSON that `onSaveInstanceState` wrote with
                    // `toJson`.
                    selectedItem = new SkuItem(sku);
                    isCreation = false;
                }
            }
        }
        if(isCreation) {
            step = 2;
            selectedItem = new SkuItem();
        }
        itemsLayout = findViewById(R.id.dnItems);
        extendLayout = findViewById(R.id.dnExtendView);
        infoView = findViewById(R.id.dnInfo);
        donateButton = findViewById(R.id.dnDonateButton);
        infoView.setOnClickListener(this);
        donateButton.setOnClickListener(this);
        extendSummaryView = findViewById(R.id.dnExtendSummary);
        extendTitleView = findViewById(R.id.dnExtendTitle);
        extendTextView = findViewById(R.id.dnExtendText);
        inputView = findViewById(R.id.dnInputText);
        inputHintView = findViewById(R.id.dnInputHint);
        ListView lv = findViewById(R.id.dnDonateList);
        adapter = new DonateAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The guard skips clicks on positions that the list no longer holds after a
                // refresh.
                if (items.size() > position) {
                    selectedItem = items.get(position);
                    // The static "rate_item" row and the "consume_item" row run actions instead of
                    // opening details. Any other sku switches to step 1, the detail view with a
                    // pay button.
                    switch(selectedItem.sku){
                        case "rate_item":
                            openRateLink();
                            break;
                        case "consume_item":
                            restorePurchases();
                            break;
                        default:
                            step = 1;
                            updateView();
                            break;
                    }
                }
            }
        });
        // Called before `retryTimer` is assigned. The disconnect callback uses the timer, so it
        // relies on that callback arriving after `onCreate` has finished.
        connectBilling();
        // One-shot timer with a single tick equal to the delay. It exists only to reconnect after
        // the billing service drops.
        retryTimer = new CountDownTimer(retryDelayMs, retryDelayMs) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                retryDelayMs = retryDelayMs * 2;
                connectBilling();
            }
        };
        updateView();
    }

    /**
     * Builds the client once and reuses it on reconnects, with this activity as the purchase
     * listener. The lists are cleared up front so a reconnect never shows stale rows.
     */
    private void connectBilling() {
        if(billingClient == null) {
            billingClient = BillingClient.newBuilder(this).setListener(this).build();
        }
        items.clear();
        skuDetails.clear();
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int res) {
                    // 0 is the billing library's OK response code. Any other code only shows a
                    // toast and does not change `step`.
                    if (res == 0) {
                        List<String> skuList = new ArrayList<>();
                        skuList.add("donate_coffee");
                        skuList.add("sku_1");
                        skuList.add("sku_2");
                        skuList.add("sku_3");
                        skuList.add("sku_4");
                        skuList.add("sku_5");
                        skuList.add("sku_6");
                        skuList.add("sku_7");
                        skuList.add("sku_8");
                        skuList.add("sku_9");
                        skuList.add("sku_10");
                        skuList.add("sku_11");
                        skuList.add("sku_12");
                        skuList.add("sku_13");
                        skuList.add("sku_14");
                        skuList.add("sku_15");
                        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                        // "inapp" requests one-time products. Each SKU the store does not return
                        // is simply missing from the response list.
                        builder.setSkusList(skuList).setType("inapp");
                        SkuDetailsParams flowParams = builder.build();
                        billingClient.querySkuDetailsAsync(flowParams, new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> iSkuDetails) {
                                        if (responseCode == 0 && iSkuDetails != null) {
                                            // Cleared again because the lists may have been filled
                                            // by an earlier response from the same client.
                                            items.clear();
                                            skuDetails.clear();
                                            skuDetails.addAll(iSkuDetails);
                                            for (SkuDetails skuDetail : iSkuDetails) {
                                                SkuItem item = new SkuItem();
                                                item.title = skuDetail.getTitle();
                                                item.description = skuDetail.getDescription();
                                                item.price = skuDetail.getPrice();
                                                item.currency = skuDetail.getPriceCurrencyCode();
                                                item.sku = skuDetail.getSku();
                                                item.timestamp = skuDetail.getPriceAmountMicros();
                                                // Products that fail `SkuItem.isValid` are logged
                                                // and left out, so they never appear in the list or
                                                // as a purchase target.
                                                if(item.isValid()){
                                                    DonateHelper.applySkuDetails(item);
                                                    items.add(item);
                                                }else
                                                    AppUtils.logMessage("Donate", "error");
                                            }
                                            // The static rows are added only after a successful
                                            // query, so if the store fails the list stays empty
                                            // and `step` stays at 2 or 3.
                                            addStaticItems();
                                            DonateHelper.sortByRank(items);
                                            adapter.notifyDataSetChanged();
                                            // Moves to the list only from the waiting or error
                                            // state, so a restored detail view (step 1) is kept
                                            // when products reload.
                                            if(items.size() > 0 && (step == 2 || step == 3)) {
                                                step = 0;
                                                updateView();
                                            }
                                        }else {
                                            AppUtils.logMessage("Donate", "error connecting in async");
                                            AppUtils.showLongToast(DonateActivity.this,
                                                    getResources().getString(R.string.dnErrorStore));
                                        }
                                    }
                                }
                        );

                    } else {
                        AppUtils.showLongToast(DonateActivity.this,
                                getResources().getString(R.string.dnErrorStore));
                        AppUtils.logMessage("Donate", "error connecting in startConnection");
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // The timer is started only below the 8000 ms cap, but the screen switches to
                    // the store-error view on every disconnect.
                    if(retryDelayMs < 8000)
                        retryTimer.start();
                    AppUtils.logMessage("Donate", "service disconnected");
                    step = 3;
                    updateView();
                }
            });
        }
        catch (Exception ex){
            step = 3;
            updateView();
            AppUtils.logMessage("Donate", "exception in connectBilling");
        }
    }

    /**
     * Adds the "rate" row (rank 1) and the "how else to help" row (rank 996), both with no store
     * product behind them. Only the help row goes through `DonateHelper.applySkuDetails`.
     */
    private void addStaticItems() {
        SkuItem itemRate = new SkuItem();
        itemRate.sku = "rate_item";
        itemRate.title = getResources().getString(R.string.dnRateTitle);
        itemRate.description = getResources().getString(R.string.dnRateSummary);
        itemRate.currency = "N";
        itemRate.price = "FREE";
        itemRate.rank = 1;
        items.add(itemRate);
        SkuItem itemHow = new SkuItem();
        itemHow.sku = "how_more_help";
        itemHow.title = getResources().getString(R.string.dnHowHelpTitle);
        itemHow.description = getResources().getString(R.string.dnHotoHelpSummary);
        itemHow.extra = getResources().getString(R.string.dnHowHelpElseText);
        itemHow.currency = "N";
        itemHow.price = "FREE";
        itemHow.rank = 996;
        DonateHelper.applySkuDetails(itemHow);
        items.add(itemHow);
    }

    /**
     * Looks up the `SkuDetails` whose sku equals the selected one and launches the billing flow
     * with it. The result arrives in `onPurchasesUpdated`. An empty list or no match shows the
     * store-error toast instead.
     */
    private void startPurchase() {
        if(skuDetails.size() > 0) {
            SkuDetails currentDetails = null;

            for (SkuDetails skuDetail : skuDetails) {
                if (skuDetail.getSku().equals(selectedItem.sku)) {
                    currentDetails = skuDetail;
                    break;
                }
            }

            if (currentDetails != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(currentDetails)
                        .build();
                billingClient.launchBillingFlow(this, flowParams);
                return;
            }
        }
        AppUtils.showLongToast(DonateActivity.this,
                getResources().getString(R.string.dnErrorStore));
        AppUtils.logMessage("Donate", "error connecting in doDonate");
    }

    /**
     * The selection is saved only when valid, so `onCreate` ignores the saved step if no item was
     * chosen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(selectedItem.isValid())
            outState.putString("donate", selectedItem.toJson());
        outState.putInt("step", step);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the section for the current `step`. Any value outside 0 to 7 leaves the views
     * unchanged.
     */
    private void updateView() {
        switch (step) {
            case 0:
                itemsLayout.setVisibility(View.VISIBLE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.GONE);
                break;
            case 1:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
                // The help row has no product, so its detail view hides the comment input and the
                // pay button and only shows the `extra` text.
                if(selectedItem.sku.equals("how_more_help")) {
                    inputHintView.setVisibility(View.GONE);
                    inputView.setVisibility(View.GONE);
                    donateButton.setVisibility(View.GONE);
                } else {
                    // The input prompt depends on login state. Whatever the user types is stored
                    // with the purchase in `onPurchasesUpdated`.
                    if (AppUtils.isLoggedIn(this)) {
                        inputHintView.setText(R.string.dnInputHintLogged);
                        inputView.setHint(R.string.dnHintLogged);
                    } else {
                        inputHintView.setText(R.string.dnInputHint);
                        inputView.setHint(R.string.dnInputTextHint);
                    }
                    inputHintView.setVisibility(View.VISIBLE);
                    inputView.setVisibility(View.VISIBLE);
                    donateButton.setVisibility(View.VISIBLE);
                }
                // Button label is the localized pay text, a space, and the store-formatted price,
                // e.g. "Pay" + " " + the price string.
                String dntext = getResources().getString(R.string.dnPay) + " " + selectedItem.price;
                donateButton.setText(dntext);
                extendTitleView.setText(selectedItem.title);
                extendSummaryView.setText(selectedItem.description);
                extendTextView.setText(selectedItem.extra);
                break;
            case 2:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.dnWaitStore);
                break;
            case 3:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.dnErrorStore);
                break;
            case 4:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.dnWaitNarodmon);
                break;
            case 5:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.dnErrorConfirm);
                break;
            case 6:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.dnErrorNarodmon);
                break;
            case 7:
                itemsLayout.setVisibility(View.GONE);
                extendLayout.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(R.string.dnDonateSuccess);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * `updateView` runs after both actions to match any `step` change; `onBackPressed` may already
     * have finished the activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dnInfo:
                onBackPressed();
                break;
            case R.id.dnDonateButton:
                startPurchase();
                break;
        }
        updateView();
    }

    /**
     * From the list, waiting or error states, the activity closes and cancels any pending
     * reconnect timer. From details it returns to the list and clears the selection. In steps 4
     * and 7, back does nothing.
     */
    @Override
    public void onBackPressed() {
        switch (step) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
                retryTimer.cancel();
                super.onBackPressed();
                break;
            case 1:
                step = 0;
                selectedItem = new SkuItem();
                updateView();
                break;
        }
    }

    /**
     * Tries the Play Store app first and falls back to the web page when no app handles the market
     * scheme.
     */
    private void openRateLink() {
        try {
            startActivity(buildStoreIntent("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
        }
    }

    private Intent buildStoreIntent(String store) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", store, getPackageName())));
        // Opens the store in its own task without keeping it in this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Row adapter that reads the outer `items` list instead of its own storage, so it shows rows
     * only through `getCount` and `notifyDataSetChanged`.
     */
    private class DonateAdapter extends ArrayAdapter<SkuItem> {

        final LayoutInflater inflater;
        private int iconColor;

        DonateAdapter(Context context) {
            super(context, R.layout.track_list_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Theme color from the `chart_line` attribute, used to tint each row's arrow drawable.
            iconColor = AppUtils.getThemeColor(context, R.attr.chart_line);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (inflater != null) {
                ViewHolder holder;
                // Standard view-holder reuse: new rows are inflated and tagged with their holder,
                // and recycled rows fetch it back from the tag.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.donat_item, parent, false);
                    holder = new ViewHolder();
                    holder.titleView = vi.findViewById(R.id.dnTitle);
                    holder.summaryView = vi.findViewById(R.id.dnSummary);
                    holder.moreView = vi.findViewById(R.id.dnMore);
                    vi.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    vi = convertView;
                }
                if (position < items.size()) {
                    holder.titleView.setText(items.get(position).title);
                    holder.summaryView.setText(items.get(position).description);
                    // Tints every compound drawable of the "more" view so the arrow follows the
                    // theme color.
                    Drawable[] drawables = holder.moreView.getCompoundDrawables();
                    for (Drawable d : drawables) {
                        if (d != null)
                            d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            return vi;
        }

        class ViewHolder {
            TextView titleView;
            TextView summaryView;
            TextView moreView;
        }
    }

    /**
     * Synchronous query of owned one-time products from the client cache; each one is then
     * consumed through `savePurchase`. A non-OK code or a null list does nothing.
     */
    private void restorePurchases() {
        Purchase.PurchasesResult pr = billingClient.queryPurchases("inapp");
        if(pr.getResponseCode() == 0) {
            List<Purchase> purchases = pr.getPurchasesList();
            if(purchases != null)
                for (Purchase purchase : purchases) {
                    savePurchase(purchase);
                }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK code with purchases: each purchase is recorded with the current input text and the
        // selected item's price and amount, the list is saved, and `DonatService` is started.
        if (responseCode == 0 && purchases != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            List<com.velberex.narodmon.Purchase> mPurchases = DonateHelper.loadPurchases(prefs);
            for (Purchase purchase : purchases) {
                DonateHelper.addPurchase(mPurchases, purchase,
                        inputView.getText().toString(), selectedItem.price, selectedItem.amount);
                // Saved inside the loop, so every purchase already added is persisted before the
                // service for it starts.
                DonateHelper.savePurchases(prefs, mPurchases);
                Intent svcIntent = new Intent(DonateActivity.this, DonatService.class);
                // From Android O, background apps must start services as foreground services.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(svcIntent);
                } else {
                    startService(svcIntent);
                }
            }
            AppUtils.logMessage("Donate", "payment success");
        } else if (responseCode == 1) {
            AppUtils.showLongToast(DonateActivity.this,
                    getResources().getString(R.string.dnCanceled));
            AppUtils.logMessage("Donate", "cancel payment");
        } else if (responseCode == 7) {
            AppUtils.showLongToast(DonateActivity.this,
                    getResources().getString(R.string.dnWaitProceed));
        } else {
            AppUtils.showLongToast(DonateActivity.this,
                    getResources().getString(R.string.dnAnotherError));
            AppUtils.logMessage("Donate", "error payflow: " + String.valueOf(responseCode));
        }
    }

    /**
     * Consumes the purchase so the product can be bought again. Only after a successful consume
     * does it remove the matching stored entry, which `DonateHelper.removePurchase` finds by
     * comparing against a copy built with empty text fields and zero amount.
     */
    private void savePurchase(Purchase purchase) {
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {
                if(responseCode == 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DonateActivity.this);
                    List<com.velberex.narodmon.Purchase> purchases = DonateHelper.loadPurchases(prefs);
                    com.velberex.narodmon.Purchase mPurchase = new com.velberex.narodmon.Purchase(purchase, "", "", 0);
                    DonateHelper.removePurchase(purchases, mPurchase);
                    DonateHelper.savePurchases(prefs, purchases);
                }
            }
        };
        billingClient.consumeAsync(purchase.getPurchaseToken(), listener);
    }
}
