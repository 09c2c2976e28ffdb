package com.evtetor.vvm.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.LicenseManager;
import com.evtetor.vvm.VoiceMailApplication;
import com.evtetor.vvm.provider.Messages;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;
import com.evtetor.vvm.util.SyncNotificationManager;

import nl.prirotor.vvm.R;

/**
 * Activity to show the playback of all messages.
 */
public class PlaybackActivity extends DBMessageActivity {

	/**
	 * This extra specifies the column to use for sorting.
	 */
	public static final String EXTRA_SORTING = "sorting";
	
	/**
	 * This extra specifies the selection used to filter the shown messages.
	 */
	public static final String EXTRA_VIEW_FILTER = "view_filter";
	
	private static final String CURRENT_ID_RETAINED = "currentIdRetained";
	
	/**
	 * The pager which switches between individual messages
	 */
	private PlaybackViewPager pager;
	/**
	 * The cursor which contains all available IDs.
	 */
	private Cursor messagesIdsCursor;
	private PagerAdapter pageAdapter;
	private long currentId = -1;
	private AsyncTask<String, Void, Cursor> queryTask;
	private ContentObserver contentUpdateObserver;
	private Object restoredData;
	private boolean isAutostartActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra is removed after reading it, so later reads of this intent no longer request
		// autostart.
		isAutostartActive = getIntent().getBooleanExtra("extra_playback_autostart", false);
		getIntent().removeExtra("extra_playback_autostart");
				
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.voicemail_playback_actionbar_title);

		PlaybackOptions.addCustomView(this, getSupportActionBar());
			
		if (savedInstanceState != null) {
			currentId = savedInstanceState.getLong(CURRENT_ID_RETAINED);
		} else {
			// The intent data URI must end in a message id; it picks the initial page.
			currentId = ContentUris.parseId(getIntent().getData());
		}
		
		setContentView(R.layout.playback);
		setTitle(R.string.playback_title);

		pager = (PlaybackViewPager) findViewById(R.id.pager);
		
		contentUpdateObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				queryMessageIds();
			}
		};
		
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		
		queryMessageIds();
		
		LicenseManager.doLicenseCheckAsync(getApplicationContext(), false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		NotificationHelper.clearNotification(this, SyncNotificationManager.NEW_MESSAGE_NOTIFICATION);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong(CURRENT_ID_RETAINED, currentId);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
				
		restoredData = getLastCustomNonConfigurationInstance();
	}
	
	private void queryMessageIds() {
		
		queryTask=new AsyncTask<String, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(String... args) {
				String selection = args[0];
				String sorting = args[1];
				// Only _id is fetched; column 0 is read as the message id everywhere else.
				// Selection and sort order come from the intent extras and may be null.
				return getContentResolver().query(Messages.CONTENT_SUMMARY_URI, new String[] { "_id" }, selection, null, sorting);
			}

			@Override
			protected void onPostExecute(Cursor data) {
				// A null cursor leaves the current pager unchanged.
				if (data!=null) {
					setCursor(data);
				}
			}

			@Override
			protected void onCancelled(Cursor data) {
				// cancelled after the query ran: nobody takes its cursor
				if (data != null) {
					data.close();
				}
			}
						
		};
		
		Intent intent = getIntent();

        String viewFilter = intent.getStringExtra(EXTRA_VIEW_FILTER);
        String sortFilter = intent.getStringExtra(EXTRA_SORTING);
		
        queryTask.executeOnExecutor(ConcurrencyUtil.getExecutor(), viewFilter, sortFilter);
	}
	
	public void setCursor(Cursor data) {
		// Only a first load or a shrinking result replaces the cursor. A same-sized or larger
		// result is closed and ignored, so newly arrived messages do not reshuffle the pager.
		int oldCount = (messagesIdsCursor == null ? 0 : messagesIdsCursor.getCount());
		int newCount = data.getCount();
		
		int lastPosition = 0;
		boolean doMove = false;
		
		if ((newCount < oldCount) || (messagesIdsCursor == null)) {
			if (messagesIdsCursor != null) {
				/* The data changed in the db, determine which item is current */
				doMove = true;
				lastPosition = findCurrentItem();
				/* 
				 * If the last items were removed, the current position may be
				 * out of range of the new cursor, so clamp it to the new count.
				 */
				  
				while ((lastPosition >= newCount) && (lastPosition >= 0)) {
					lastPosition--;
				}
				
				// The old views belong to the old cursor's positions, so they are dropped before
				// the cursor is swapped.
				pager.removeAllViews();
				messagesIdsCursor.close();
			} else {
				/* Register the content observer to update the content which the cursor depends on */
				getContentResolver().registerContentObserver(Messages.CONTENT_SUMMARY_URI, true, contentUpdateObserver);
			}
			
			messagesIdsCursor = data;
			/*
			 *  If doMove is true there are fewer items than before, so the last
			 *  position is restored by moving to it.
			 */
			if (newCount > 0) {
				if (doMove) {
					// The current message keeps its page while it is still there. Only when it
					// was deleted does the page follow the message that now sits at the clamped
					// position.
					messagesIdsCursor.moveToPosition(findCurrentItem());
					if (messagesIdsCursor.getLong(0) != currentId
							&& messagesIdsCursor.moveToPosition(lastPosition)) {
						currentId = messagesIdsCursor.getLong(0);
					}
				}
				if (pageAdapter != null) {
					pageAdapter.deactiveAll();
				}
				setupPager(doMove);
			} else {
				// With no messages left there is nothing to page through.
				finish();
			}
		} else {
			data.close();
		}
	}

	private void setupPager(boolean updatePager) {
		
		// Skips setup once the activity is finishing or onDestroy has cancelled the query, so a
		// late result does not rebuild the pager.
		if (!isFinishing() && queryTask != null && !queryTask.isCancelled()) {
			if (pageAdapter == null) {
				pageAdapter = new PagerAdapter(getSupportFragmentManager(), this);
			}

			if (restoredData != null) {
				// After a configuration change, the fragment map kept by
				// onRetainCustomNonConfigurationInstance is reused instead of a fresh one.
				pageAdapter.setFragmentData(restoredData);
			} else {
				pageAdapter.setFragmentData(new SparseArray<Fragment>());
			}
			
			boolean setupAdapter = false;
			
			if (pager.getAdapter() == null) { // initial and restore
				setupAdapter = true;
			} else if (updatePager) {
				setupAdapter = true;
			}
			
			if (setupAdapter) {
				pager.setAdapter(pageAdapter);
			}
			int current = findCurrentItem();
			pager.setCurrentItem(current, false);
			
			pager.setOnPageChangeListener(new PageChangeListener(current));
			
			pager.requestLayout();
			
			invalidateOptionsMenu();
			// if we have a restore, we only need to make the current active.
			// otherwise we also want to auto start if this functionality was
			// enabled
			if ((restoredData == null) && (!isChangingConfigurationsCompat())) {
				PlaybackFragment f = (PlaybackFragment) pageAdapter.getFragmentAt(current);
				// The fragment map only holds pages the pager has already created through getItem,
				// so this can be null.
				if (f != null) {
					f.activate();
					if (isAutostartActive) {
						f.playback();
						isAutostartActive = false;
					}
				}
			}
		}
	}
	
	/**
	 * Activates the pager functionality
	 * @param activate ({@code true} page, {@code false} do not page)
	 */
	public void activatePager(boolean activate) {
		pager.setPagingEnabled(activate);
	}
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * The old item position
		 */
		private int oldPage = -1;
				
		/**
		 * Constructor to store the current item
		 * 
		 * @param current the current item position
		 */
		public PageChangeListener(int current) {
			super();
			oldPage = current;
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int page) {			
			boolean isCurrentPlayerPlaying = false;
			/* clean up previous page */
			if (oldPage != -1) {
				PlaybackFragment old = (PlaybackFragment) pageAdapter.getFragmentAt(oldPage);
				if (old != null) {
					// Playback carries over: if the page being left was playing, the newly
					// selected page starts playing.
					isCurrentPlayerPlaying = old.isPlaying();
					old.deactivate();
				}
			}
			/* scroll to new page */
			PlaybackFragment next = (PlaybackFragment) pageAdapter.getFragmentAt(page);
			if (next != null) {
				next.activate();
				if (isCurrentPlayerPlaying) {
					next.playback();
				}
				
				// Keeps currentId in step with the pager so it can be saved and found again after
				// a requery.
				currentId = next.getMessageId();
			}
			oldPage = page;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Finds the current item position. If the current item does not have an
	 * index which is part of the cursor start position 0 is returned.
	 * 
	 * @return the current item position.
	 */
	private int findCurrentItem() {
		if (messagesIdsCursor == null) {
			throw new IllegalStateException("Cannot find a position without an active cursor.");
		}
		// A currentId of -1 means no page has been chosen yet, so the id from the intent data is
		// used instead.
		long id = -1;
		if (currentId != -1) {
			id = currentId;
		} else {
			id = ContentUris.parseId(getIntent().getData());
		}
		for (int i = 0; i < messagesIdsCursor.getCount(); i++) {
			if (!messagesIdsCursor.isClosed()) {
				messagesIdsCursor.moveToPosition(i);
				long cursorId = messagesIdsCursor.getLong(0);
				if (cursorId == id) {
					return i;
				}
			}
		}
		// Falls back to the first page when the id is not in the cursor, for example after the
		// message was deleted.
		return 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The media and call keys are always reported as handled, even when no fragment is
		// available to act on them.
		boolean handled = true;
		
		PlaybackFragment f = getCurrentFragment();

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (f != null) {
				f.call();
			}
			break;
			
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (f == null) {
				break;
			}
			if (f.isPlaying()) {
				f.pause();
			} else {
				f.playback();
			}
			break;
			
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			scrollToNextVoicemail();
			break;
			
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			scrollToPreviousVoicemail();
			break;
			
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	protected void scrollToPreviousVoicemail() {
		if (pager.getCurrentItem() > 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
		}
	}

	private void scrollToNextVoicemail() {
		// no pages before the first query has answered
		if (pager.getAdapter() != null && pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.playback, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PlaybackFragment f = getCurrentFragment();
		if (f != null && f.isAdded()) {
			f.onPrepareOptionsMenu(menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == VoiceMailApplication.getStaticAndroidHomeId(getApplicationContext())) {
			finish();
		} else {
			PlaybackFragment f = getCurrentFragment();
			if (f != null) {
				f.onOptionsItemSelected(item);
			} else {
				handled = false;
			}
		}
		return handled;
	}
	
	private PlaybackFragment getCurrentFragment() {
		return (pageAdapter != null) ? (PlaybackFragment) pageAdapter.getFragmentAt(pager.getCurrentItem()) : null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (contentUpdateObserver != null) {
			getContentResolver().unregisterContentObserver(contentUpdateObserver);
		}
		
		if ((queryTask != null) && (!queryTask.isCancelled())) {
			queryTask.cancel(true);
		}
		
		// The fragments are kept across a configuration change and released only when the activity
		// really ends. The cursor is not kept: the next instance queries anew.
		if (isFinishing()) {
			if (pageAdapter != null) {
				pageAdapter.deactiveAll();
			}
		}
		if (messagesIdsCursor != null) {
			messagesIdsCursor.close();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (pageAdapter != null) {
			pageAdapter.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// During a configuration change the activity is recreated at once, so audio routing and
		// the fragments are left untouched. Otherwise speakerphone and the audio mode are reset
		// when the activity leaves the screen.
		if (!isChangingConfigurationsCompat()) {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			mgr.setSpeakerphoneOn(false);
			mgr.setMode(AudioManager.MODE_NORMAL);
			
			if (pageAdapter != null) {
				pageAdapter.onStop();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (pageAdapter != null && !isChangingConfigurationsCompat()) {
			pageAdapter.onPause();
		}
	}
	
	private boolean isChangingConfigurationsCompat() {
		// Nonzero only while the activity is being torn down for a configuration change.
		return getChangingConfigurations() != 0;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Handed to the next instance and read back in onRestoreInstanceState through
		// getLastCustomNonConfigurationInstance.
		return (pageAdapter == null ? null : pageAdapter.getFragmentData());
	}
	
	public static class PagerAdapter extends FragmentStatePagerAdapter {

		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
		private PlaybackActivity activity;
		
		public PagerAdapter(FragmentManager fm, PlaybackActivity playbackActivity) {
			super(fm);
			activity = playbackActivity;
		}
		
		public void onStart() {
		}

		public void onPause() {
			deactiveAll();
		}
		
		public void onStop() {
			deactiveAll();
		}

		public PagerAdapter(FragmentManager fm, PlaybackActivity playbackActivity, Object fragmentData) {
			this(fm, playbackActivity);
			fragments = (SparseArray<Fragment>) fragmentData;
		}
		
		public Object getFragmentData() {
			return fragments;
		}
		
		public void setFragmentData(Object fragmentData) {
			fragments = (SparseArray<Fragment>) fragmentData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (activity.messagesIdsCursor != null ? activity.messagesIdsCursor.getCount() : 0);
		}

		@Override
		public Fragment getItem(int position) {
			boolean isCurrentID = false;
			// Positions come from the activity's id cursor, so page order matches the query's sort
			// order.
			if (!activity.messagesIdsCursor.isClosed()) {
				activity.messagesIdsCursor.moveToPosition(position);
			}
			long id = activity.messagesIdsCursor.getLong(0);

			if (id == activity.currentId) {
				isCurrentID = true;
			}

			PlaybackFragment pf = new PlaybackFragment(isCurrentID);
			Bundle args = new Bundle();
			args.putString("data", ContentUris.withAppendedId(Messages.CONTENT_SUMMARY_URI, id).toString());
			pf.setArguments(args);

			// Records each created page by position, so getFragmentAt and deactiveAll can reach
			// the fragments the pager holds.
			fragments.put(position, pf);
			
			return pf;
		}
		
		public Fragment getFragmentAt(int position) {
			return fragments.get(position);
		}
		
		public void deactiveAll() {
			for (int i = 0; i < fragments.size(); i++) {
				// Every stored fragment must be a PlaybackFragment, or this cast fails.
				PlaybackFragment f = (PlaybackFragment) fragments.get(fragments.keyAt(i));
				f.deactivate();
			}
		}
		
	}
	
	public void screenOff() {
		getWindow().getDecorView().setVisibility(View.INVISIBLE);
	}
	
	public void screenOn() {
		getWindow().getDecorView().setVisibility(View.VISIBLE);
	}
	
}
