package com.wordpress.drasanor.pantipodes;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen that the Donate button opens: a short line of text, and no payment.
 */
public class DonationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without super.onCreate, Android throws SuperNotCalledException as the activity starts.
        setContentView(R.layout.activity_donation);
    }
}
