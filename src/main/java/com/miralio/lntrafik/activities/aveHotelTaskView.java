/*
 * Shows the under-construction layout, marks its tab active on resume only when the application's
 * inner step is 0, and sets the step to -1 when going back.
 */
package com.miralio.lntrafik.activities;

import android.os.Bundle;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

public class aveHotelTaskView extends AveActivity {

    private MiraLioApplication app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.under_construction);
        app = (MiraLioApplication) getApplication();
    }

    @Override
    public void onResume() {
        if (MiraLioApplication.getInnerStep() == 0) {
            app.setTabActive(this, true);
        } else {
            app.setTabActive(this, false);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The step is set before super finishes the activity, so it is already -1 when the
        // previous screen resumes.
        app.setInnerStep(-1);
        super.onBackPressed();
    }

}
