package com.evtetor.vvm.ui;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Base of the app's preference screens; they count as the app's screens in the foreground like
 * those of {@link AbstractVvmFragmentActivity}.
 */
public abstract class AbstractVvmPreferenceActivity extends SherlockPreferenceActivity {

    /**
     * @return true while one of the app's screens is in the foreground
     */
    public static boolean isAppInForeground() {
        return AbstractVvmFragmentActivity.isAppInForeground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AbstractVvmFragmentActivity.countResumed(1);
    }

    @Override
    protected void onPause() {
        AbstractVvmFragmentActivity.countResumed(-1);
        super.onPause();
    }
}
