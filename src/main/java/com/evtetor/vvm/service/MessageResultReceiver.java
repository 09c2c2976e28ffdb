/*
 * Splits service results into onSuccess for code OK and onFailure for every other code, keeping
 * the result bundle so the callbacks can read it through getExtras.
 */
package com.evtetor.vvm.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public abstract class MessageResultReceiver extends ResultReceiver {
	
	public static final int OK = 0;
	public static final int CONNECT_FAILED = 1;
	public static final int LOGIN_FAILED = 2;
	public static final int CHANGE_PWD_FAILED = 3;
	public static final int MISSING_SERVER_PARAMS = 99;
	public static final int UNKNWON = -1;
	
	
	private Bundle extras;
	
	public MessageResultReceiver(Handler handler) {
		super(handler);
		extras = null;
	}

	@Override
	protected final void onReceiveResult(int resultCode, Bundle resultData) {
		extras = resultData;
		if(resultCode == OK) {
			onSuccess();
		}
		else {
			onFailure(resultCode);
		}
	}
	
	protected void onSuccess() {
	}
	
	protected void onFailure(int reason) {
	}
	
	protected Bundle getExtras() {
		return extras;
	}

}
