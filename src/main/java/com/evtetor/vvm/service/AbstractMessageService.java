/*
 * Runs voicemail server commands one intent at a time on the IntentService worker thread, with a
 * subclass supplying each operation through the abstract methods. onHandleIntent loads
 * credentials, puts the service in the foreground with an ongoing notification and a sticky
 * ACTION_SYNCHING broadcast, then dispatches the requested action inside a retry loop. Caught
 * failures are mapped to MessageResultReceiver codes and reported through the caller's
 * ResultReceiver. When the intent is done, the last reported code and extras are repeated in an
 * ACTION_SYNC_COMPLETED broadcast. disconnect runs from onDestroy on a shared executor.
 */
package com.evtetor.vvm.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.SynchronizationManager;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.conmonitor.ConnectionMonitor;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;

import nl.prirotor.vvm.R;

public abstract class AbstractMessageService extends IntentService {
	
	/**
	 * Carries a message id into syncNewMessages; onHandleIntent sets only the id, so isSeen stays
	 * false when it gets there.
	 */
	public static class MsgHolder {
		
		private long id;
		private boolean isSeen;
		
		public MsgHolder() {
		}
		
		public MsgHolder(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean isSeen() {
			return isSeen;
		}

		public void setSeen(boolean isSeen) {
			this.isSeen = isSeen;
		}
		
	};

	
	static final String TAG = "vvm";
	
	/**
	 * Id of the ongoing sync notification passed to startForeground while an intent is handled.
	 */
	private static final int SYNC_NOTIFICATION_ID = 4444;	
	/**
	 * Extras of the intent being handled, for subclasses through getExtras; replaced at the start
	 * of every onHandleIntent.
	 */
	private Bundle extras;
	/**
	 * Credentials copied from ServerState by readServerCredentials before each intent, for
	 * subclasses to use when talking to the server.
	 */
	protected String msisdn;
	protected String pin;
	protected String token;
	protected String mailbox;
	/**
	 * Receiver from the current intent, or null if the caller passed none, in which case
	 * sendResult delivers nothing.
	 */
	private ResultReceiver result;
	/**
	 * Created once and reused so that removeStickyBroadcast targets the same intent that
	 * sendStickyBroadcast announced.
	 */
	private Intent stickyForegroundBroadcast;
	/**
	 * Last code and extras actually delivered by sendResult, copied into the completion broadcast;
	 * they start as 0, the value of MessageResultReceiver.OK, and stay on the instance across
	 * intents.
	 */
	private int lastResultCode;
	private Bundle lastResultExtras;

	public AbstractMessageService() {
		// Name of the worker thread that IntentService creates to run onHandleIntent.
		super("vvm_worker");
		stickyForegroundBroadcast = new Intent(MessageService.ACTION_SYNCHING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		extras = intent.getExtras();
		int action = intent.getIntExtra(MessageService.EXTRA_ACTION, 0);
		result = intent.getParcelableExtra(MessageService.EXTRA_RESULT_RECEIVER);
		
		if(readServerCredentials(intent)) {

			Notification notification = new Notification(R.drawable.stat_notify_sync, getString(R.string.syncInProgressMsg), System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent startIntent = new Intent("com.evtetor.vvm.intent.action.VIEW_MESSAGE_LIST");
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, getString(R.string.syncInProgress_title), getString(R.string.syncInProgress_text), pIntent);
			// Foreground state with this notification lasts until stopForeground(true) at the end
			// of onHandleIntent, which also removes the notification.
			startForeground(SYNC_NOTIFICATION_ID, notification);
			
			// Sticky, so receivers registered while the sync runs still get it until
			// removeStickyBroadcast below.
			sendStickyBroadcast(stickyForegroundBroadcast);
			
			ConnectionMonitor conn = (ConnectionMonitor)(((VoicemailApplicationContext)getApplication()).getApplicationService("connection_monitor")) ;
			
			int[] retryIntervalls = getResources().getIntArray(R.array.retry_on_imap_answer_missing_interval);
			// One first attempt plus one per configured interval, e.g. three intervals give
			// maxTries 4.
			int maxTries = (retryIntervalls != null) ? retryIntervalls.length +1 : 1;
			
			// Background actions report a failure only on attempt showError - 1; e.g. 2 reports
			// after the second failed attempt (retry 1).
			int showError = getResources().getInteger(R.integer.show_sync_error_after_retries);
			
			// Integer.MAX_VALUE is a sentinel for "nothing was caught"; every real result code is
			// far smaller.
			int resultCode = Integer.MAX_VALUE;
			VoicemailApplicationContext app = (VoicemailApplicationContext) getApplication();
			SynchronizationManager syncMan = (SynchronizationManager) app.getApplicationService("synchronization_manager");
			
			Bundle resultExtras = null;
			// Either flag makes the loop report the first failure at once and stop retrying.
			boolean isInteractionCommand = false;
			boolean failNow = false;
			for(int retry = 0; retry<maxTries; retry++) {
				// a failure of an earlier attempt must not hide the outcome of this one
				resultCode = Integer.MAX_VALUE;
				try {
					// Without a suitable network no connection is tried, and failNow ends the loop
					// after this attempt instead of waiting out the intervals.
					if(!conn.isSuitableNetworkConnected()) {
						failNow = true;
						throw new ConnectException("No suitable network is connected. No need to try a connect.");
					}
					switch(action) {
						case MessageService.ACTION_SYNC_FULL:
							syncFull();
							break;
						case MessageService.ACTION_SYNC_GREETINGS:
							syncGreetingsFull();
							break;
						case MessageService.ACTION_SYNC_LOCAL_CHANGES:
							syncLocalChanges();
							break;
						case MessageService.ACTION_SYNC_NEW_MESSAGES:
							// A missing id array makes this action do nothing, which counts as
							// success.
							long[] ids = intent.getLongArrayExtra(MessageService.EXTRA_NEW_MESSAGES_IDS);
							if(ids != null) {
								MsgHolder[] msgs = new MsgHolder[ids.length];
								for(int i = 0; i < ids.length; i++) {
									msgs[i] = new MsgHolder();
									msgs[i].setId(ids[i]);
								}
								syncNewMessages(msgs);
							}
							break;
						case MessageService.ACTION_UPLOAD_GREETING:
							upload();
							break;
						case MessageService.ACTION_CHANGE_TUI_PWD:
							String oldPw = intent.getStringExtra(MessageService.EXTRA_OLD_PASSWORD);
							String newPw = intent.getStringExtra(MessageService.EXTRA_NEW_PASSWORD);
							// Set before the call so that a failure is reported immediately and
							// not retried.
							isInteractionCommand = true;
							changeTuiPassword(oldPw, newPw);
							break;
						case MessageService.ACTION_CHANGE_TUI_LANG:
							String language = intent.getStringExtra(MessageService.EXTRA_LANGUAGE);
							isInteractionCommand = true;
							changeTuiLanguage(language);
							break;
						case MessageService.ACTION_CLOSE_NUT:
							closeNut();
							break;
						default:
							Log.e(TAG, "Unknown message service action: "+action);
					}
	
				}
				catch (ConnectException ex) {
					Log.e(TAG, "Connection exception", ex);
					resultCode = MessageResultReceiver.CONNECT_FAILED;
					resultExtras = null;
				}
				catch (LoginException ex) {
					Log.e(TAG, "Login exception", ex);
					Bundle extras = new Bundle();
					// REASON carries the server answer for the receiver's getExtras; it is null
					// when the exception was built without one.
					extras.putString("REASON", ex.getResultAnswer());
					resultCode = MessageResultReceiver.LOGIN_FAILED;
					resultExtras = extras;
				}
				catch (PasswordException ex) {
					Log.e(TAG, "Password exception", ex);
					Bundle extras = new Bundle();
					extras.putString("REASON", ex.getResultAnswer());
					resultCode = MessageResultReceiver.CHANGE_PWD_FAILED;
					resultExtras = extras;
				}
				catch(IOException ex) {
					if(ex instanceof SocketException) {
						Log.e(TAG, "Error on network level: ", ex);
					} else if (ex instanceof UnknownHostException) {
						Log.e(TAG, "Server is unknown: ", ex);
					} else if (ex instanceof MalformedURLException) {
						Log.e(TAG, "Invalid URL: ", ex);
					} else if (ex instanceof InterruptedIOException) {
						Log.e(TAG, "Error on executing thread: ", ex);
					} else  {
						Log.e(TAG, "Error executing message service: "+action, ex);
					}
					resultCode = MessageResultReceiver.CONNECT_FAILED;
					resultExtras = null;
				}
				catch (Exception ex) {
					Log.e(TAG, "Error executing message service: "+action, ex);
					resultCode = MessageResultReceiver.UNKNWON;
					resultExtras = null;
				}
				
				if(resultCode == Integer.MAX_VALUE) {
					// the action completed without error
					syncMan.completed(action);
					// Success calls no sendResult, so the receiver hears nothing and the
					// completion broadcast repeats whatever was last sent.
					break;
				}
				Log.d(TAG, "Retry "+retry);
				
				try {
					// With showError 0 or above maxTries, a background action never reports a
					// failure to the receiver.
					if(showError - 1 == retry || isInteractionCommand || failNow) {
						sendResult(resultCode, resultExtras);
					}
					if(isInteractionCommand || failNow) {
						break;
					}
					
					// No sleep after the last attempt: with intervals {a, b}, sleep a after retry
					// 0, b after retry 1, none after retry 2.
					if(retry != retryIntervalls.length) {
						Thread.sleep(retryIntervalls[retry]);
					}
				} catch (InterruptedException e) {
					Log.e(TAG,"Unexpected exception occured." ,e);
				}
				// Reached only after a failed attempt that did not break out; success and
				// immediate failures skip it.
				releaseConnectionResources();
			}
			
		} else {
			if(result != null) {
				Log.e(TAG, "Error executing message service: "+action+", server parameters missing");
				sendResult(MessageResultReceiver.MISSING_SERVER_PARAMS);
			}
		}
		// Sent for every intent after the sticky ACTION_SYNCHING is removed, so listeners see the
		// running state end before the result arrives.
		Intent broadcastIntent = new Intent(MessageService.ACTION_SYNC_COMPLETED);
		broadcastIntent.putExtra(MessageService.ACTION_SYNC_COMPLETED_EXTRA_RESULT_CODE, this.lastResultCode);
		broadcastIntent.putExtra(MessageService.ACTION_SYNC_COMPLETED_EXTRA_RESULT_EXTRAS, this.lastResultExtras);
		removeStickyBroadcast(stickyForegroundBroadcast);
		sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
	
	/**
	 * Copies the four credential values from the ServerState singleton into the protected fields
	 * and returns true without checking them.
	 */
	private boolean readServerCredentials(Intent intent) {
		ServerState.PrirotorCredentials credentials = ServerState.getInstance().getPrirotorCredentials();
		mailbox = credentials.getMailbox();
		msisdn = credentials.getMsisdn();
		pin = credentials.getPin();
		token = credentials.getToken();
		Log.v(TAG, "Read server credentials.");
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy runs on the main thread, so the network close in disconnect is handed to the
		// shared executor; an IOException there is only logged.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					disconnect();
				} catch (IOException ex) {
					Log.e(TAG, "Error closing server connection", ex);
				}
				return null;
			}
			
		}.executeOnExecutor(ConcurrencyUtil.getExecutor());
	}

	protected Bundle getExtras() {
		return extras;
	}

	protected void sendResult(int result) {
		sendResult(result, null);
	}
	/**
	 * Does nothing without a receiver, so lastResultCode and lastResultExtras change only when a
	 * result is actually delivered.
	 */
	protected void sendResult(int result, Bundle extras) {
		if(this.result != null) {
			this.result.send(result, extras);
			this.lastResultCode = result;
			this.lastResultExtras = extras;
		}
	}
	
	/**
	 * Implementations select the result code by what they throw: ConnectException, LoginException,
	 * PasswordException or any other I/O error.
	 */
	protected abstract void syncGreetingsFull() throws IOException;

	protected abstract void syncNewMessages(MsgHolder[] msgs) throws IOException;

	protected abstract void syncLocalChanges() throws IOException;

	protected abstract void syncFull() throws IOException;

	protected abstract void upload() throws IOException ;
	
	protected abstract void changeTuiPassword(String oldPw, String newPw) throws IOException;

	protected abstract void changeTuiLanguage(String language) throws IOException;

	protected abstract void closeNut() throws IOException;
	

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called from onDestroy on an executor thread, not on the worker thread.
	 */
	protected abstract void disconnect() throws IOException;
	
	/**
	 * Called by onHandleIntent on the worker thread after failed attempts that continue the loop.
	 */
	protected abstract void releaseConnectionResources();
	


}
