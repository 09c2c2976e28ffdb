/*
 * Hosts the greeting recording and playback steps in a single content container. onCreate adds the
 * record fragment, and onRecorded swaps in the playback fragment with the file name and greeting
 * type index, placing it on the back stack. The back stack listener shows the playback options
 * view in the action bar only while the playback fragment is on top. A back press during playback
 * is passed to the fragment's confirmation dialog instead of popping straight away.
 */
package com.evtetor.vvm.ui.prirotor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.VoiceMailApplication;
import com.evtetor.vvm.ui.AbstractVvmFragmentActivity;
import com.evtetor.vvm.ui.PlaybackOptions;

import nl.prirotor.vvm.R;

public class PrirotorGreetingActivity extends AbstractVvmFragmentActivity implements
    FragmentManager.OnBackStackChangedListener {
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.prirotor_greeting_record_activity);
    Fragment optionsSelect = getSupportFragmentManager().findFragmentById(R.id.content);

    // The fragment is added only when the container is empty, so an activity recreated with its
    // fragments restored keeps the one already showing.
    if (optionsSelect == null) {
      optionsSelect = new PrirotorGreetingsRecordFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.content, optionsSelect).commit();
    }

    getSupportFragmentManager().addOnBackStackChangedListener(this);
    // Called once by hand so the action bar already matches the first fragment; the listener fires
    // only on later back stack changes.
    this.onBackStackChanged();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final boolean ret;
    if (item.getItemId() == VoiceMailApplication.getStaticAndroidHomeId(this)) {
      finish();
      ret = true;
    } else {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  public void onRecorded(String filename, int order) {
    PrirotorGreetingsPlaybackFragment playbackFragment = new PrirotorGreetingsPlaybackFragment();

    final Bundle args = new Bundle();
    args.putString("GREETING_FILENAME", filename);
    args.putInt("GREETING_TYPE_INDEX", order);
    playbackFragment.setArguments(args);

    // Putting the replace on the back stack means popping it later returns to the record fragment.
    getSupportFragmentManager().beginTransaction().replace(R.id.content, playbackFragment).addToBackStack(null).commit();
  }

  @Override
  public void onBackStackChanged() {
    if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof PrirotorGreetingsPlaybackFragment) {
      PlaybackOptions.addCustomView(this, getSupportActionBar());
    } else {
      PlaybackOptions.removeCustomView(this, getSupportActionBar());
    }
  }

  @Override
  public void onBackPressed() {
    // While playback is showing, back does not pop; the fragment's dialog asks first and pops on
    // OK.
    if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof PrirotorGreetingsPlaybackFragment) {
      PrirotorGreetingsPlaybackFragment playbackFragment = (PrirotorGreetingsPlaybackFragment) getSupportFragmentManager()
          .findFragmentById(R.id.content);
      playbackFragment.goBack();
    } else {
      super.onBackPressed();
    }
  }
}
