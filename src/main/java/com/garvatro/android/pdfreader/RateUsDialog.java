/*
 * Shows a rate-us dialog with no title and a transparent background. It logs a statistics event
 * when constructed, when the rating button is tapped and when the dialog is closed. The rating
 * button runs Utils.rateAction on the owning activity and then dismisses. The close button goes
 * through this dialog's own onClick.
 */
package com.garvatro.android.pdfreader;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;

public class RateUsDialog extends Dialog implements android.view.View.OnClickListener {

    private Activity mActivity;

    public RateUsDialog(Activity context) {
        super(context);
        mActivity = context;
        // Logged at construction, so it counts even if the dialog is never shown.
        AppStatisticService.sendUserEvent(context, StatEvents.START_RATE_US);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_us_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        findViewById(R.id.btn_close_line_status).setOnClickListener(this);
        findViewById(R.id.rate_us_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppStatisticService.sendUserEvent(mActivity, StatEvents.RATE_US_OK);
                Utils.rateAction(mActivity);
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the close button's id is handled; any other view using this listener does nothing.
        switch (v.getId()) {
            case R.id.btn_close_line_status:
                AppStatisticService.sendUserEvent(mActivity, StatEvents.RATE_US_CLOSE);
                dismiss();
                break;
        }
    }
}
