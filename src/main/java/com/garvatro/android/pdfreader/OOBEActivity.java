/*
 * Runs the first-launch onboarding screen and otherwise forwards to HomeTabsActivity. If the
 * shared first-open flag is already false, it goes straight home. Otherwise it records the
 * first-open user property, clears the flag and shows the onboarding layout. Subscribers also skip
 * ahead, while others see a subscribe button from ProUtil and a read-more link. GotoHomePage
 * starts the home screen and finishes this activity.
 */
package com.garvatro.android.pdfreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OOBEActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called only for its effect; the returned instance is not kept, and the call runs even
        // when going straight home.
        BillingManager.getInstance(OOBEActivity.this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPreferences.getBoolean("user_open_app_first_time", true)) {
            GotoHomePage();
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserProperty("sdk_shown_first_time", "SDK_SHOWN_FIRST_TIME");
        // The flag is cleared before the layout is shown, so onboarding is not shown again even if
        // the user never taps next.
        sharedPreferences.edit().putBoolean("user_open_app_first_time", false).apply();
        setContentView(R.layout.activity_oobe);
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GotoHomePage();
            }
        });
        // Runs after the flag has already been cleared, so a subscriber also never sees this
        // screen later.
        if (sharedPreferences.getBoolean("user_payed_for_subscription", false)) {
            GotoHomePage();
            return;
        }

        ProUtil.setProBtn(this, findViewById(R.id.btn_subscribe));
        findViewById(R.id.read_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vpn_read_more_url)));
                    startActivity(i);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }


    private void GotoHomePage() {
        startActivity(new Intent(OOBEActivity.this, HomeTabsActivity.class));
        try {
            // Finishing after starting home removes this screen from the back stack.
            OOBEActivity.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves onboarding as soon as a purchase is reported.
     */
    public void userMadePurchase() {
        GotoHomePage();
    }
}
