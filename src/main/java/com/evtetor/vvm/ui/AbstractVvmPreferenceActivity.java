package com.evtetor.vvm.ui;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Base of the app's preference screens. Counts the screens that are in the foreground, so that
 * receivers can tell whether the user is looking at the app.
 */
public abstract class AbstractVvmPreferenceActivity extends SherlockPreferenceActivity {

    private static int resumedActivities = 0;

    /**
     * @return true while one of these screens is in the foreground
     */
    public static boolean isAppInForeground() {
        return resumedActivities > 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedActivities++;
    }

    @Override
    protected void onPause() {
        resumedActivities--;
        super.onPause();
    }
}
