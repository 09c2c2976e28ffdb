/*
 * Shows the about screen by rendering the about_license string as HTML, with the app's version
 * name filled in. Selecting the action bar home item closes the screen.
 */
package com.evtetor.vvm.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.VoiceMailApplication;

import nl.prirotor.vvm.R;

public class AboutActivity extends AbstractVvmFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.about);
        Resources res = getResources();
        TextView titleText = (TextView) findViewById(R.id.description);
        if (titleText != null) {
            titleText.setText(Html.fromHtml(res.getString(
                    R.string.about_license, getVersionName())));
        }
    }

    private String getVersionName() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // A fixed suffix is appended, so version name "2.1" is shown as "2.1rev4433". If the
            // package cannot be found, an empty string is inserted instead.
            return info.versionName + "rev4433";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isGoHome = item.getItemId() == VoiceMailApplication.getStaticAndroidHomeId(this);
        if (isGoHome) {
            finish();
        }
        // Returning false for any other item leaves that item unhandled.
        return isGoHome;
    }

}
