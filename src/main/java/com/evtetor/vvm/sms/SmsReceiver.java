/*
 * Receives SMS broadcasts, rebuilds each PDU into an SmsMessage and passes the data SMS among
 * them, as one array, to the application's "sms_handler" service. Text SMS are only logged. For a
 * data SMS whose URI port equals the sms_originating_port resource, the ordered broadcast is
 * aborted so later receivers do not get it.
 */
package com.evtetor.vvm.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.evtetor.vvm.VoicemailApplicationContext;

import java.util.ArrayList;

import nl.prirotor.vvm.R;

/**
 * Broadcast receiver implementation for SMS.
 * 
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = "vvm";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Received sms:" + intent);
		
		//---get the SMS message passed in---		
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		VoicemailApplicationContext app = (VoicemailApplicationContext) context
				.getApplicationContext();
		
		if (bundle != null) {
			
			//---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			ArrayList<SmsMessage> list = new ArrayList<SmsMessage>(pdus.length);
			
			for (int i = 0, len = pdus.length; i < len; i++) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
				String body = sms.getMessageBody();
				if (!"android.intent.action.DATA_SMS_RECEIVED".equals(action)) {
					body = sms.getMessageBody();
				}
				Log.d(TAG, "sms body is " + body);
				// Every data SMS joins the list whatever its port; the port only decides whether
				// the broadcast is aborted.
				if ("android.intent.action.DATA_SMS_RECEIVED".equals(action)) {
					list.add(sms);
					
					// An SMS on our port needs no further delivery to other receivers
					if ("android.intent.action.DATA_SMS_RECEIVED".equals(action) && 
							context.getResources().getString(R.string.sms_originating_port).equals(""+intent.getData().getPort())){
						// The port is compared as decimal text, so port 5499 matches only a
						// resource value of exactly "5499".
						abortBroadcast();
					}else{
						Log.v(TAG,"Ignoring SMS message sent from " + sms.getOriginatingAddress());
					}
									
				}				
			}
			
			// With no data SMS in the batch, the handler is not looked up at all.
			if (!list.isEmpty()) {
				SmsHandler handler = (SmsHandler) app.getApplicationService("sms_handler");
				Log.d(TAG, "Sending " + list.size() + " SMS to " + handler);
				handler.parseSms(list
						.toArray(new SmsMessage[list.size()]));
			}
			
		}
		
		
	}
}
