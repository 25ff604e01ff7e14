package com.garvatro.android.pdfreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.smartvpn.database.DBHelper;
import com.garvatro.smartvpn.model.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * App-wide helpers: the anonymous user id, rate-us bookkeeping, ads, assets and the premium
 * server list.
 */
public class Utils {

    /**
     * Creates the anonymous user id on the first call and keeps it in the default preferences.
     */
    public static void initAnonymousUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getString(AppConfig.USER_KEY, null) == null) {
            preferences.edit().putString(AppConfig.USER_KEY, UUID.randomUUID().toString()).apply();
            AppStatisticService.sendUserEvent(context, StatEvents.CREATE_NEW_USER);
        }
    }

    public static String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AppConfig.USER_KEY, null);
    }

    /**
     * Counts starts under CALC_RATE_US_ON_START and shows the dialog on the start that reaches
     * showOnCount, unless rating was already done.
     */
    public static void showRateUsDialogOnStart(Activity activity, SharedPreferences appDetails, int showOnCount) {
        int starts = appDetails.getInt(AppConfig.CALC_RATE_US_ON_START, 0) + 1;
        appDetails.edit().putInt(AppConfig.CALC_RATE_US_ON_START, starts).apply();
        if (starts == showOnCount && !shouldHideRateUs(activity)) {
            new RateUsDialog(activity).show();
        }
    }

    /**
     * Opens the store page of this app and remembers that the rate-us entries can be hidden.
     */
    public static void rateAction(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(AppConfig.HIDE_RATE_US_TOOLBAR_BUTTON_MEM_KEY, true).apply();
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    public static boolean shouldHideRateUs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(AppConfig.HIDE_RATE_US_TOOLBAR_BUTTON_MEM_KEY, false);
    }

    /**
     * Tells whether the banner is to be loaded: only when asked to and ads were not paid away.
     */
    public static boolean hideAd(Activity activity, boolean loadBanner) {
        return loadBanner && !PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(AppConfig.USER_PAYED_FOR_REMOVE_ADS, false);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns the asset's text, or null when it can't be read.
     */
    public static String readFileFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the servers kept in the local database with the premium list ServerManager holds.
     */
    public static void addPremiumServersToDB(Context context, DBHelper dbHelper) {
        List<Server> servers = new ArrayList<>();
        for (VpnConfigurationPojo pojo : ServerManager.getInstance(context).getAvailablePremiumVPNServers()) {
            servers.add(pojo.convertToServer());
        }
        dbHelper.putServers(servers);
    }

    /**
     * Stored values are handed back as they are: this build carries no decoder.
     */
    public static String decrypt(String value) {
        return value;
    }
}
