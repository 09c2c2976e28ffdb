/*
 * Builds the intents that start the message service and defines the extra keys, action numbers and
 * broadcast names shared with AbstractMessageService. Callers pick an action, optionally add new
 * message ids and a MessageResultReceiver, and start the returned intent; the service reads the
 * same keys back.
 */
package com.evtetor.vvm.service;

import android.content.Context;
import android.content.Intent;

import com.evtetor.vvm.service.prirotor.PrirotorMessageService;

public final class MessageService {
	
	public static final String EXTRA_RESULT_RECEIVER = "results";
	public static final String EXTRA_NEW_MESSAGES_IDS = "new_messages";
	public static final String EXTRA_ACTION = "msg_action";
	public static final String EXTRA_NEW_PASSWORD = "newPw";
	public static final String EXTRA_OLD_PASSWORD = "oldPw";
	public static final String EXTRA_PORT = "port";
	public static final String EXTRA_SERVER = "server";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_LANGUAGE = "lang";
	
	/**
	 * Keys of the result code and bundle in the ACTION_SYNC_COMPLETED broadcast sent at the end of
	 * each intent.
	 */
	public static final String ACTION_SYNC_COMPLETED_EXTRA_RESULT_CODE = "vvm.sync_completed.res";
	public static final String ACTION_SYNC_COMPLETED_EXTRA_RESULT_EXTRAS = "vvm.sync_completed.resextras";

	/**
	 * Numbers matched by the switch in AbstractMessageService.onHandleIntent; any other value is
	 * logged as unknown and then treated as success.
	 */
	public static final int ACTION_SYNC_FULL = 1;
	public static final int ACTION_SYNC_LOCAL_CHANGES = 2;
	public static final int ACTION_SYNC_NEW_MESSAGES = 3;
	public static final int ACTION_SYNC_GREETINGS = 61;
	public static final int ACTION_UPLOAD_GREETING = 62;
	public static final int ACTION_CHANGE_TUI_PWD = 10;
	public static final int ACTION_CHANGE_TUI_LANG = 11;
	public static final int ACTION_CLOSE_NUT = 12;
	public static final String ACTION_SYNC_COMPLETED = "vvm.sync_completed";
	public static final String ACTION_SYNCHING = "vvm.synching";
	
	/**
	 * Concrete service every intent targets; its abstract base reads the action and dispatches it.
	 */
	private static final Class MESSAGE_SERVICE_CLASS = PrirotorMessageService.class;
	
	/**
	 * No instances; only static members.
	 */
	private MessageService() {
		
	}
	
	public static Intent createIntent(Context appCtx,int action, MessageResultReceiver receiver) {
		return createIntent(appCtx,action,null,receiver);
	}

	/**
	 * Ids and receiver are added only when non-null; without a receiver the service delivers no
	 * per-attempt results, and only the completion broadcast carries an outcome.
	 */
	public static Intent createIntent(Context appCtx,int action, long[] newMsgIds, MessageResultReceiver receiver) {
		Intent intent = new Intent(appCtx, MESSAGE_SERVICE_CLASS);
		intent.putExtra(EXTRA_ACTION, action);
		
		if(newMsgIds != null) {
			intent.putExtra(EXTRA_NEW_MESSAGES_IDS, newMsgIds);
		}
		
		if(receiver != null) {
			intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
		}
		return intent;
	}
	
	
	
}
