package com.garvatro.android.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start, under Robolectric as the host: launches each launcher entry of the manifest in turn,
 * as the Android launcher would, and prints the texts of the screen it shows, following a screen
 * that hands on (or the first-run screen's Next) to the next one. Then the first entry is started
 * again, as a later run.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(main, 0)) {
            entries.add(entry.activityInfo.name);
        }
        // in the manifest's order
        List<String> inOrder = new ArrayList<>();
        for (ActivityInfo activity : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (entries.contains(activity.name)) {
                inOrder.add(activity.name);
            }
        }
        for (String entry : inOrder) {
            System.out.println("== launcher entry " + entry);
            Activity shown = launch(new Intent(main).setClassName(context, entry));
            View next = shown.findViewById(R.id.btn_next);
            if (next != null) {
                next.performClick();
                follow(shown);
            }
        }

        System.out.println("== launcher entry " + inOrder.get(0) + ", started again");
        launch(new Intent(main).setClassName(context, inOrder.get(0)));
    }

    /** Starts the activity and prints it, or follows it when it hands on at once. */
    private Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing()) {
            follow(activity);
        } else {
            print(activity);
        }
        return activity;
    }

    /** Starts the activity that the given one handed on to, and prints it. */
    private void follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        launch(next);
    }

    private void print(Activity activity) {
        System.out.println("-- " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
