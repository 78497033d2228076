/*
 * Shows the under_construction layout as a tab screen, and on resume marks its tab active only
 * when the application's inner step is 0.
 */
package com.miralio.lntrafik.activities;

import android.os.Bundle;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

public class aveWeatherView extends AveActivity {

    private MiraLioApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.under_construction);

        app = (MiraLioApplication) getApplication();

    }

    @Override
    public void onResume() {

        if(MiraLioApplication.getInnerStep() == 0) {
            app.setTabActive(this, true);
        }
        else {
            app.setTabActive(this, false);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // Resets the inner step to -1 before the default back handling.
        app.setInnerStep(-1);
        super.onBackPressed();
    }
}
