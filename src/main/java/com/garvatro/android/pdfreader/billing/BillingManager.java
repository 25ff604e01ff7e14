/*
 * Connects to Google Play Billing and, once connected, looks at the user's existing subscriptions.
 * If one is in the PURCHASED state, it unsubscribes from a Firebase Messaging topic, sets two
 * SharedPreferences flags and calls userMadePurchase on a MainActivity or OOBEActivity host.
 * startPurchaseFlow looks up the single subscription ID and opens the purchase screen on the
 * current activity. The result comes back through onPurchasesUpdated, which passes each purchased
 * item to handlePurchase to be acknowledged and recorded in the same way. All callbacks read the
 * shared activity and showPopup fields, and when a lookup, launch or purchase does not succeed
 * they may show api.popup instead.
 */
package com.garvatro.android.pdfreader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garvatro.android.pdfreader.MainActivity;
import com.garvatro.android.pdfreader.OOBEActivity;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import io.lum.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Shared instance created by the first getInstance call; instances from the public constructor
     * are separate and never stored here.
     */
    private static BillingManager INSTANCE;

    private final BillingClient billingClient;
    private Activity activity;
    private final Context context;
    private SharedPreferences sharedPreferences;
    private List<String> skuList;
    /**
     * Only startPurchaseFlow sets this, so it is false until that runs, and the setup callbacks
     * show a popup only if a flow was started before they fire.
     */
    private boolean showPopup;

    /**
     * On the first call the activity doubles as the context. Later calls keep the existing billing
     * client and connection and only replace the activity, which pending callbacks then use.
     */
    public static synchronized BillingManager getInstance(Activity activity) {
        if (INSTANCE == null) {
            INSTANCE = new BillingManager(activity, activity);
        }
        INSTANCE.activity = activity;
        return INSTANCE;

    }

    /**
     * With no activity, the activity-guarded steps in the setup callbacks are skipped.
     */
    public BillingManager(Context context) {
        this(null, context);
    }

    private BillingManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.skuList = new ArrayList<>();
        skuList.add("com.garvatro.pdf.premium"); // ID товара для покупки


        // setListener(this) routes every purchase result from launched flows to
        // onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Подключаем клиента
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup result other than OK is ignored entirely, with no log and no popup.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Проверяем доступные покупки
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // The else branch runs when the subscription list is null or empty, despite
                    // its log text. For example, a user who never subscribed gets the popup here
                    // if showPopup is already true.
                    if(!CollectionUtils.isEmpty(purchasesResult.getPurchasesList())){
                        // If every purchase is, for example, PENDING, isOk stays false and the
                        // method returns without recording anything or showing a popup.
                        boolean isOk = false;
                        for(Purchase p: purchasesResult.getPurchasesList()){
                            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                isOk = true;
                                break;
                            }
                        }
                        if(!isOk){
                            return;
                        }
                        // This restore path only sets local state; it does not acknowledge the
                        // purchase or call api.opt_out as handlePurchase does.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("com.garvatro.android.pdfreader");
                        Log.i("BILLING", "Subs is not empty");
                        sharedPreferences.edit().putBoolean("user_payed_for_remove_ads", true).apply();
                        sharedPreferences.edit().putBoolean("user_payed_for_subscription", true).apply();
                        // Only these two activity types are told about the purchase; any other
                        // host gets only the preference flags.
                        if (activity != null && activity instanceof MainActivity) {
                            ((MainActivity) activity).userMadePurchase();
                        }
                        if (activity != null && activity instanceof OOBEActivity) {
                            ((OOBEActivity) activity).userMadePurchase();
                        }
                    } else {
                        Log.w(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                        if (activity != null && showPopup) {
                            api.popup(activity, true);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here; the popup appears only if a purchase flow has set
                // showPopup.
                Log.w(TAG, "onBillingServiceDisconnected");
                if (activity != null && showPopup) {
                    api.popup(activity, true);
                }
            }
        });
    }


    /**
     * Relies on the connection started in the constructor and on a current activity for
     * launchBillingFlow and the popup.
     */
    public void startPurchaseFlow(boolean showPopup) {
        this.showPopup = showPopup;
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queried as SUBS, the same type the setup check reads with queryPurchases.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        this.billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Only the first SkuDetails is used; with one ID in skuList, at most one
                        // entry is expected.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                            // onSkuDetailResponse успешно завершен, теперь можно вывести окно оплаты
                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0)) // предмет покупки, соответственно ID, тип
                                    .build();
                            // The returned code only says whether the purchase screen opened; the
                            // purchase outcome arrives later in onPurchasesUpdated.
                            BillingResult result = billingClient.launchBillingFlow(activity, purchaseParams);

                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // Reads the field rather than the parameter, so a later
                                // startPurchaseFlow call that runs before this callback decides
                                // the popup.
                                if (BillingManager.this.showPopup) {
                                    api.popup(activity, true);
                                }
                            }
                        } else {
                            if (BillingManager.this.showPopup) {
                                api.popup(activity, true);
                            }
                        }
                    }
                });
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases of any other SKU are skipped and left unacknowledged.
        if (! "com.garvatro.pdf.premium".equals(purchase.getSku())) {
            return;
        }

        // Already acknowledged purchases return without setting the flags; the setup check in the
        // constructor records those instead.
        if (purchase.isAcknowledged()) {
            return;
        }

        // Иначе подтверждаем покупку, что она завершена
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The flags are written only after acknowledgement returns OK. On any other code nothing
        // is stored and the purchase stays unacknowledged.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("com.garvatro.android.pdfreader");
                    sharedPreferences.edit().putBoolean("user_payed_for_remove_ads", true).apply();
                    sharedPreferences.edit().putBoolean("user_payed_for_subscription", true).apply();
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).userMadePurchase();
                    }
                    if (activity != null && activity instanceof OOBEActivity) {
                        ((OOBEActivity) activity).userMadePurchase();
                    }
                    try {
                        // Any exception from api.opt_out is only printed, so the flags and
                        // notifications applied above stay in effect.
                        api.opt_out(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list does nothing, and only PURCHASED items are handled, so
        // pending ones wait for a later update.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    handlePurchase(purchase);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Обработайте ситуацию, когда пользователь отменяет разрешение
            if (activity != null && showPopup) {
                // A user cancellation is treated the same as an unknown error below: the popup is
                // shown only when a host activity exists and showPopup is true.
                api.popup(activity, true);
            }
        } else {
            // Обработайте неизвестные коды ошибок
            if (activity != null && showPopup) {
                api.popup(activity, true);
            }
        }
    }
}
