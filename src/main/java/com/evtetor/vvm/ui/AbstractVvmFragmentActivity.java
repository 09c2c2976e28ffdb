package com.evtetor.vvm.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's fragment screens. Counts the app's screens that are in the foreground, so
 * that receivers can tell whether the user is looking at the app.
 */
public abstract class AbstractVvmFragmentActivity extends SherlockFragmentActivity {

    private static int resumedScreens = 0;

    /**
     * @return true while one of the app's screens is in the foreground
     */
    public static boolean isAppInForeground() {
        return resumedScreens > 0;
    }

    /**
     * Called by each screen of the app with 1 when it comes to the foreground and -1 when it
     * leaves it.
     */
    static synchronized void countResumed(int change) {
        resumedScreens += change;
    }

    @Override
    protected void onResume() {
        super.onResume();
        countResumed(1);
    }

    @Override
    protected void onPause() {
        countResumed(-1);
        super.onPause();
    }
}
