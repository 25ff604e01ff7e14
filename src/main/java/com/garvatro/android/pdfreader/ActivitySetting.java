/*
 * Builds the settings screen: it reads the default SharedPreferences once to set the initial
 * checkbox states, then attaches listeners that write each change straight back under AppConfig
 * keys. The idle-resources checkbox uses a click listener rather than a checked-change one.
 * Turning it off clears the stored choice, calls the api SDK opt-out and starts the billing
 * purchase flow, and turning it on shows the SDK popup. Other rows open the split-tunneling app
 * list, an external web page, the rate action or an email chooser built by feedback.
 */
package com.garvatro.android.pdfreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.billing.BillingManager;

import io.lum.sdk.api;

import java.io.File;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ActivitySetting extends AppCompatActivity {


    /**
     * Looked up once in onCreate; the listeners read these fields, so they must be assigned before
     * any click can arrive.
     */
    private CheckBox useIdleResourcesMode, clearProxyCacheMode;
    private CheckBox useTcpProtocolMode;
    private TextView tv_build;
    /**
     * Default app preferences, the same store AppListActivity and HomeTabsActivity read through
     * their AppConfig keys.
     */
    private SharedPreferences sharedPreferences;
    private LinearLayout splitTunneling, sendUsEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        AppStatisticService.sendUserEvent(this, StatEvents.START_SETTINGS_ACTIVITY);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.settings));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        useIdleResourcesMode = findViewById(R.id.use_idle_resources_mode);
        clearProxyCacheMode = findViewById(R.id.clear_proxy_cache_mode);
        useTcpProtocolMode = findViewById(R.id.use_tcp_mode);
        splitTunneling = findViewById(R.id.split_tunneling);
        sendUsEmail = findViewById(R.id.send_us_email);
        tv_build = findViewById(R.id.tv_build);
        tv_build.setText(Utils.getVersionName(this));
        // Only the stored value 1 shows the box checked; the default -1 and any other value leave
        // it unchecked.
        int choice = sharedPreferences.getInt(AppConfig.CHOICE_FREE, -1);

        if (choice == 1) {
            useIdleResourcesMode.setChecked(true);
        } else {
            useIdleResourcesMode.setChecked(false);
        }
        // Defaults differ: proxy-cache clearing counts as on when nothing is stored, while TCP
        // mode below counts as off.
        boolean isClearProxyCache = sharedPreferences.getBoolean(AppConfig.CLEAR_PROXY_CACHE, true);
        clearProxyCacheMode.setChecked(isClearProxyCache);
        // apply() writes asynchronously, so the toggle does not block the UI; each change
        // overwrites the previous value.
        clearProxyCacheMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(AppConfig.CLEAR_PROXY_CACHE, isChecked).apply();
            }
        });

        boolean isUseTcpProtocol = sharedPreferences.getBoolean(AppConfig.USE_TCP_PROTOCOL, false);
        useTcpProtocolMode.setChecked(isUseTcpProtocol);
        useTcpProtocolMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean(AppConfig.USE_TCP_PROTOCOL, isChecked).apply();
            }
        });

        splitTunneling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySetting.this, AppListActivity.class);
                startActivity(intent);
            }
        });

        // A click listener runs after the box has already toggled, so isChecked() is the new state
        // and unchecked means the user just turned it off.
        useIdleResourcesMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!useIdleResourcesMode.isChecked()) {
                    // Resetting to -1 makes the next onCreate show the box unchecked; the checked
                    // branch writes no value here.
                    sharedPreferences.edit().putInt(AppConfig.CHOICE_FREE, -1).apply();
                    api.opt_out(ActivitySetting.this);
                    BillingManager.getInstance(ActivitySetting.this).startPurchaseFlow(true);
                } else {
                    api.popup(ActivitySetting.this, true);
                }
            }
        });

        findViewById(R.id.lyt_term).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting ACTION_VIEW throws when no app can handle it; the exception is reported
                // to Crashlytics and the screen stays open.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacy-policy-1"));
                    startActivity(i);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });

        findViewById(R.id.lyt_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.rateAction(ActivitySetting.this);
            }
        });

        sendUsEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(ActivitySetting.this);
            }
        });

    }

    /**
     * Depth-first: children are removed before their parent because File.delete() fails on a
     * non-empty directory; delete results are ignored, as the class-level suppression allows.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home button finishes the activity, yet true is returned for every item, so
        // all menu selections count as handled.
        if (item.getItemId() == android.R.id.home)

            finish();

        return true;
    }

    /**
     * Builds an ACTION_SEND intent addressed to the support mailbox, with the app name as subject
     * and an empty body, and lets the user pick a mail app.
     */
    public void feedback(Context context) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        String[] sendTo = {"support@vendor.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sendTo);
        try {
            PackageManager manager = context.getPackageManager();
            manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        // createChooser shows the app picker every time instead of using a default handler.
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

}
