/*
 * Clears the SIM-changed error notification, reports the SIM change to the application's SIM event
 * listener, then finishes at once without showing any layout.
 */
package com.evtetor.vvm.ui;

import android.os.Bundle;

import com.evtetor.vvm.VoicemailApplicationContext;

public class PermanentSimSwapActivity extends AbstractVvmFragmentActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationHelper.clearNotification(this, ErrorDetailsActivity.ERROR_SIM_CHANGED);

        VoicemailApplicationContext vvmApplcationContext = (VoicemailApplicationContext) getApplication();
        vvmApplcationContext.getSimEventListener().onSimChange();

        finish();

    }

}
