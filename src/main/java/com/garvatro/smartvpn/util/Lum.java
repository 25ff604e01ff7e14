/*
 * Initialises the SDK's api with the application context and registers one choice listener. Each
 * callback maps the choice to 1 or -1, stores it in the default preferences, sends an agree or
 * disagree statistics event, and sends a UserPlan that carries that selection with the user id and
 * the version name.
 */
package com.garvatro.smartvpn.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garvatro.android.pdfreader.AppConfig;
import com.garvatro.android.pdfreader.Utils;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.UserPlan;

import io.lum.sdk.api;

/**
 * Starts the idle-resources SDK and keeps the user's choice as AppConfig.CHOICE_FREE in the
 * default preferences: 1 agreed, -1 not. Each choice is also sent as the user's plan.
 */
public class Lum {

    public static void init(Context context) {
        // The listener captures only the application context, so an Activity passed in is not kept
        // alive by it.
        final Context appContext = context.getApplicationContext();
        api.init(appContext);
        api.set_choice_listener(new api.choice_listener() {
            @Override
            public void on_choice(int choice) {
                boolean agreed = choice == api.CHOICE_AGREED;
                // Every choice other than CHOICE_AGREED, whatever its value, is stored as -1.
                int selection = agreed ? 1 : -1;
                // apply writes the value asynchronously, so a reader on another path may see the
                // change only after the main looper has run.
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putInt(AppConfig.CHOICE_FREE, selection).apply();
                AppStatisticService.sendUserEvent(appContext,
                        agreed ? StatEvents.AGREE_FOR_PEER : StatEvents.DISAGREE_FOR_PEER);

                UserPlan userPlan = new UserPlan();
                userPlan.setUserId(Utils.getUserId(appContext));
                userPlan.setUserSelection(selection);
                userPlan.setVersion(Utils.getVersionName(appContext));
                AppStatisticService.sendUserPlanEvent(userPlan);
            }
        });
    }
}
