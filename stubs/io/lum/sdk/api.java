// Stand-in for the monetisation SDK: popup asks agree/decline and reports the choice to the
// listener registered with set_choice_listener; opt_out records a decline the same way. The
// choice is remembered in the stand-in's own SharedPreferences file.
package io.lum.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.garvatro.android.pdfreader.R;

public class api {
    public static final int CHOICE_AGREED = 1;
    public static final int CHOICE_DECLINED = 2;

    private static final String TAG = "lum_api";
    private static final String PREFS = "lum_sdk_standin";
    private static final String KEY_CHOICE = "choice";

    public interface choice_listener {
        void on_choice(int choice);
    }

    private static choice_listener listener;

    public static void init(Context context) {
        Log.i(TAG, "init, choice " + prefs(context).getInt(KEY_CHOICE, 0));
    }

    public static void set_choice_listener(choice_listener l) {
        listener = l;
    }

    /** Shows the agree/decline dialog when no choice was made yet, or always when force. */
    public static void popup(final Activity activity, boolean force) {
        if (!force && prefs(activity).contains(KEY_CHOICE)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.stub_lum_popup_title)
                .setMessage(R.string.stub_lum_popup_message)
                .setCancelable(false)
                .setPositiveButton(R.string.stub_lum_popup_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(activity, CHOICE_AGREED);
                    }
                })
                .setNegativeButton(R.string.stub_lum_popup_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(activity, CHOICE_DECLINED);
                    }
                })
                .show();
    }

    public static void opt_out(Context context) {
        choose(context, CHOICE_DECLINED);
    }

    private static void choose(Context context, int choice) {
        prefs(context).edit().putInt(KEY_CHOICE, choice).apply();
        Log.i(TAG, "choice " + choice);
        if (listener != null) {
            listener.on_choice(choice);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
