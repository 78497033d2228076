/*
 * Shows the under-construction layout and keeps the application object; it reads no screen data.
 */
package com.miralio.lntrafik.activities;

import android.os.Bundle;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

public class aveHotelInsideReservationView extends AveActivity {

    private MiraLioApplication app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.under_construction);
        app = (MiraLioApplication) getApplication();
    }

}
