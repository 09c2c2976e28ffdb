package com.evtetor.vvm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.prirotor.vvm.R;

/**
 * Shows an error text with up to two optional action buttons, both of which fire the action intent
 * passed in INTENT_ACTION.
 */
public class ErrorDetailsActivity extends AbstractVvmFragmentActivity {
	
	public static final int CUSTOM_NM_NOTIFY = 9;
	
	private Intent actionIntent;
	
	/**
	 * Extra value containing the ressource id of the action button text 
	 */
	public static final String INTENT_ACTION_BUTTON_ONE_ID = "INTENT_ACTION_BUTTON_ONE_ID";
	/**
	 * Extra value containing the ressource id of the action button text 
	 */
	public static final String INTENT_ACTION_BUTTON_TWO_ID = "INTENT_ACTION_BUTTON_TWO_ID";
	
	/**
	 * Extra value containing the extra id values added to the intent
	 */
	public static final String INTENT_ACTION_BUTTON_ONE_EXTRA = "INTENT_ACTION_BUTTON_ONE_EXTRAS";
	/**
	 * Extra value containing the extra id values added to the intent
	 */
	public static final String INTENT_ACTION_BUTTON_TWO_EXTRA = "INTENT_ACTION_BUTTON_TWO_EXTRAS";

	/**
	 * Extra value containing the actionIntent which is started by the action buttons. 
	 * In the actionIntent is a extra with the error ID
	 */
	public static final String INTENT_ACTION = "INTENT_ACTION";
	
	/**
	 * Extra value containing the errorID of the pressed button
	 */
	public static final String EXTRA_ERROR_DETAIL = "EXTRA_ERROR_DETAIL";
	
	/**
	 * Extra value containing the text which should be shown.
	 */
	public static final String ERROR_TEXT_ID = "error_text_id";
	
	/**
	 * Extra value containing the error id as defined in the resources under error_list.
	 */
	public static final String ERROR_NOTIFICATION_ID = "error_notification_id";
	
	/**
	 * Error ids not defined in the VVM ressources
	 */
	public static final int ERROR_DATABASE = 4;
	public static final int ERROR_SMS = 7;
	public static final int ERROR_WRONG_SIM = 5;
	public static final int ERROR_SIM_CHANGED = 6;
	public static final int ERROR_NOTIFICATION_ID_ROAMING_HINT = 2;
	public static final int ERROR_SYNC = 3;
	public static final int ERROR_LOW_MEMORY = 8;
	
	/**
	 * Action of the action intent which only closes this activity
	 */
	protected static final String ACTION_CLOSE = "com.evtetor.vvm.close";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.error_details);
		
		String stringId = getIntent().getStringExtra(ERROR_TEXT_ID);
		
		// A missing or empty text falls back to the wifi details message.
		if(stringId == null || "".equals(stringId)) {
			stringId = getString(R.string.error_wifi_details); // default error message
		}
		
		TextView textView = (TextView)findViewById(R.id.errorTextView);
		// The text is parsed as HTML and then linkified, so it may carry markup and links.
		textView.setText(Html.fromHtml(stringId));
		Linkify.addLinks(textView, Linkify.ALL);		
		
		int errorNotificationId = getIntent().getIntExtra(ERROR_NOTIFICATION_ID, R.string.error_wifi_details);		
		actionIntent = (Intent)getIntent().getParcelableExtra(INTENT_ACTION);
		
		// -1 marks an absent extra. A button is hidden when it has no text resource or when there
		// is no action intent.
		initButton(R.id.actionButtonOne, getIntent().getIntExtra(INTENT_ACTION_BUTTON_ONE_ID, -1), getIntent().getIntExtra(INTENT_ACTION_BUTTON_ONE_EXTRA, -1));
		initButton(R.id.actionButtonTwo, getIntent().getIntExtra(INTENT_ACTION_BUTTON_TWO_ID, -1), getIntent().getIntExtra(INTENT_ACTION_BUTTON_TWO_EXTRA, -1));
	}
	
	private void initButton(int buttonId, int stringId, final int extraId) {
		Button btn = (Button)findViewById(buttonId);
		
		if(actionIntent == null || stringId == -1) {
			btn.setVisibility(View.GONE); //remove the button from UI
			return;
		}
				
		btn.setText(getResources().getString(stringId));
		btn.setOnClickListener(
				new View.OnClickListener() {	
					public void onClick(View v) {
						// Both buttons share one action intent, and the extra is set at click
						// time, so the pressed button decides EXTRA_ERROR_DETAIL. An extra of -1
						// leaves any earlier value in place.
						if(extraId != -1)
							actionIntent.putExtra(EXTRA_ERROR_DETAIL, extraId);
						
						// An intent with ACTION_CLOSE only closes this screen. Any other intent is
						// started first.
						if(!ACTION_CLOSE.equals(actionIntent.getAction()))
							startActivity(actionIntent);
						finish();
					}
				});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key still goes to super afterwards, so the activity closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //on softkey back the broadcast should start again the check for errors:
			sendBroadcast(new Intent("com.evtetor.vvm.intent.action.CONNECTION_STATUS"));
		}
		return super.onKeyDown(keyCode, event);
	}
}
