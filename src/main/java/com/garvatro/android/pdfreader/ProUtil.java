/*
 * Wires a subscribe button for any activity: the button is hidden when the subscription flag is
 * true and visible otherwise, and a tap starts the purchase flow through the BillingManager
 * instance.
 */
package com.garvatro.android.pdfreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.garvatro.android.pdfreader.billing.BillingManager;

public class ProUtil {
    public static void setProBtn(final Activity activity, View proBtn){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Visibility is read once here and does not change if the flag changes later.
        proBtn.setVisibility(sharedPreferences.getBoolean("user_payed_for_subscription", false) ?View.GONE : View.VISIBLE);
        proBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingManager billingManager = BillingManager.getInstance(activity);
                billingManager.startPurchaseFlow(false);
            }
        });
    }
}
