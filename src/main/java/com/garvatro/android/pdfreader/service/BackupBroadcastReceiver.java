/*
 * Turns the notification's pause, resume and stop broadcasts into startService calls on
 * BackupService. Each call carries a true boolean extra named after the action, which
 * BackupService.isButtonActions reads.
 */
package com.garvatro.android.pdfreader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATION_ID = "_notification_id";
    public static final String ACTION_PAUSE = "_action_pause";
    public static final String ACTION_RESUME = "_action_resume";
    public static final String ACTION_STOP = "_action_stop";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Intent actionIntent = new Intent(context, BackupService.class);

        // Unknown actions do nothing. A broadcast with no action throws NullPointerException,
        // because a switch on a null String throws.
        switch (action) {

            case ACTION_PAUSE:
                actionIntent.putExtra(ACTION_PAUSE, true);

                context.startService(actionIntent);

                break;

            case ACTION_RESUME:
                actionIntent.putExtra(ACTION_RESUME, true);

                context.startService(actionIntent);
                break;

            case ACTION_STOP:
                actionIntent.putExtra(ACTION_STOP, true);

                context.startService(actionIntent);

                break;
        }
    }
}
