/*
 * Shows and hides the soft keyboard for an EditText, disabling the field while hidden and enabling
 * it again before showing.
 */
package com.garvatro.android.pdfreader.activity.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    public static void hideKeyboard(Activity activity, EditText editText) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }

        editText.setEnabled(false);

        final View v = view;
        // The hide request is made immediately and again 50 ms later, catching a keyboard that
        // reappears as focus settles.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }, 50);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        editText.clearFocus();
    }

    public static void showKeyboard(Activity activity, EditText editText, boolean forceShow) {
        editText.setEnabled(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        // SHOW_IMPLICIT may be ignored, so forceShow additionally toggles the keyboard.
        if (forceShow)
            imm.toggleSoftInput(0, 0);
    }
}
