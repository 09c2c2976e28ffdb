/*
 * Lets the user reply to or forward a voicemail message by SMS or e-mail through another app. The
 * static helpers start this activity with a target scheme and a forwarding flag. onCreate reads
 * those extras, builds the outgoing intent, and asks the package manager which activities handle
 * ACTION_SENDTO for the target URI. A single match is launched directly. Several matches are
 * offered in AppChooserDialogFragment, which reads the activity's stored options and intent
 * through private getters. The launched app's result code is passed on before the activity
 * finishes, and for SMS a content observer watches the SMS provider until a sent message shows up.
 */
package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.prirotor.vvm.R;

/**
 * Appchooser activity which shows a list of apps that can possibly handle the intent.
 */
public class AppChooserActivity extends FragmentActivity {

    public static final String MAIL_BODY = "body";
    public static final String SMS_BODY = "sms_body";
    public static final String MAIL_TO = "mailto";
    public static final String SMS_TO = "smsto";
    
    public static final String TEXT_EDITED_BEFORE_TRANSMISSION = "text_edited_before_transmission";
    
    public static final String EXTRA_INITIAL_TEXT = "extra_initial.text";
    public static final String EXTRA_STREAM = "android.intent.extra.STREAM";
    public static final String EXTRA_MIME_TYPE = "mime";
    public static final String EXTRA_HAS_SPEECH_2_TEXT = "extra_has_speech_2_text";
    
    public static final String EXTRA_KEY_SEND_TO = "send_to_extra_key";
    public static final String EXTRA_KEY_UID = "messageUid";
    public static final String EXTRA_MESSAGE_FROM = "messageFrom";
    public static final String EXTRA_MESSAGE_CONTACTNAME = "messageContactName";
    public static final String EXTRA_MESSAGE_IS_FORWARDING = "messageIsForwarding";
    public static final String EXTRA_CONTACT_LOOKUP = "contactLookup";
    public static final String EXTRA_CONTACT_ID = "contactId";
    
    /**
     * The same request code is used for every launch, SMS or e-mail; onActivityResult forwards
     * only results that carry it.
     */
    public static final int ACTIVITY_CODE_SMS_SEND = 123;

    /**
     * Set together with messageToIntent in startMessageActivity; the dialog fragment reads both
     * and relies on them being set before it builds its list.
     */
    private List<ResolveInfo> chooserOptions;
    private Intent messageToIntent;
    private String toExtraKey;
    private String body;
    private String messageFromAddress;
    private boolean isMessageForwarding;

    /**
     * Non-null only after an SMS target registered it; onDestroy uses that to decide whether to
     * unregister.
     */
    private SmsObserver smsObserver;

    class SmsObserver extends ContentObserver {

        // SMS provider type value of a sent message
        private static final String SEND_SMS_SUCCESS = "2";

        /**
         * Create the smsObserver.
         */
        public SmsObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // determine if the SMS was sent successfully:
            Uri uriSms = Uri.parse("content://sms");
            // The query has no selection or sort order, so only whichever row the provider returns
            // first is inspected.
            Cursor cursor = getContentResolver().query(uriSms, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String protocol = cursor.getString(cursor.getColumnIndex("protocol"));
                    // Only a row with a null protocol and type "2" counts as sent; any other first
                    // row leaves the observer registered for the next change.
                    if (protocol == null) {
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        if (SEND_SMS_SUCCESS.equals(type)) {
                            // once the SMS was sent, the observer is no longer needed
                            getContentResolver().unregisterContentObserver(smsObserver);
                        }
                    }
                }
                cursor.deactivate();
                cursor.close();
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeMessageValues();
        // On a fresh start the chooser opens; after recreation from saved state the fields are
        // rebuilt but the chooser is not started again.
        boolean isSelected = savedInstanceState == null;
        startMessageActivity(isSelected);
    }
    
    @Override
    protected void onDestroy() {
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ACTIVITY_CODE_SMS_SEND :
                // The other app's result code becomes this activity's result, so the caller sees
                // it for SMS and e-mail alike.
                setResult(resultCode);
                finish();
                break;
            default :
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The four helpers differ only in the scheme and forwarding flag they write into the Bundle
     * the caller passed in, so that Bundle keeps those keys afterwards.
     */
    public static final void replyBySMSMessage(Context ctx, Bundle extras) {
        Intent chooserIntent = new Intent(ctx, AppChooserActivity.class);
        extras.putString(EXTRA_KEY_SEND_TO, SMS_TO);
        extras.putBoolean(EXTRA_MESSAGE_IS_FORWARDING, false);
        chooserIntent.putExtras(extras);
        // NEW_TASK lets these helpers start the activity from a Context that is not an Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooserIntent);
    }
    
    public static final void replyByEmailMessage(Context ctx, Bundle extras) {
        Intent chooserIntent = new Intent(ctx, AppChooserActivity.class);
        extras.putString(EXTRA_KEY_SEND_TO, MAIL_TO);
        extras.putBoolean(EXTRA_MESSAGE_IS_FORWARDING, false);
        chooserIntent.putExtras(extras);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooserIntent);
    }
    
    public static final void forwardByEmailMessage(Context ctx, Bundle extras) {
        Intent chooserIntent = new Intent(ctx, AppChooserActivity.class);
        extras.putString(EXTRA_KEY_SEND_TO, MAIL_TO);
        extras.putBoolean(EXTRA_MESSAGE_IS_FORWARDING, true);
        chooserIntent.putExtras(extras);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooserIntent);
    }
    
    public static final void forwardBySMSMessage(Context ctx, Bundle extras) {
        Intent chooserIntent = new Intent(ctx, AppChooserActivity.class);
        extras.putString(EXTRA_KEY_SEND_TO, SMS_TO);
        extras.putBoolean(EXTRA_MESSAGE_IS_FORWARDING, true);
        chooserIntent.putExtras(extras);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooserIntent);
    }
    
    private void registerSmsObserver() {
        smsObserver = new SmsObserver();
        Uri uriSms = Uri.parse("content://sms");
        getContentResolver().registerContentObserver(uriSms, true, smsObserver);
    }

    private void initializeMessageValues() {
        toExtraKey = getIntent().getStringExtra(EXTRA_KEY_SEND_TO);
        isMessageForwarding = getIntent().getBooleanExtra(EXTRA_MESSAGE_IS_FORWARDING, false);
        body = getIntent().getStringExtra(EXTRA_INITIAL_TEXT);
        // Text that is present gets a trailing newline, so "Hello" is passed on as "Hello\n";
        // missing text stays null and is later put as a null extra.
        if(body != null)
            body = body + "\n";
        messageFromAddress = getIntent().getStringExtra(EXTRA_MESSAGE_FROM);
    }

    private void startMessageActivity(boolean showChooser) {

        // A reply is addressed to the original sender and a forward to an empty address; with
        // scheme "smsto" and sender "0612345678", the URI below becomes "smsto:0612345678".
        String sendTo = !isMessageForwarding ? messageFromAddress : "";
        Uri messageTo = Uri.fromParts(toExtraKey, sendTo, null);
        Intent messageToIntent;
        if (isMessageForwarding) {
            Parcelable attachment = getIntent().getParcelableExtra(EXTRA_STREAM);
            // Forwarding always uses ACTION_SEND. The attachment and its MIME type are added only
            // when the stream extra is present, so a forward without one carries no type.
            messageToIntent = new Intent(Intent.ACTION_SEND);
            if (attachment != null) {
                messageToIntent.setType(getIntent().getStringExtra(EXTRA_MIME_TYPE));
                messageToIntent.putExtra(EXTRA_STREAM, attachment);
            }
        }
        else {
            messageToIntent = new Intent(Intent.ACTION_SENDTO, messageTo);

            if(MAIL_TO.equals(toExtraKey)) {
                // An e-mail reply replaces the SENDTO intent with ACTION_SEND, which drops the URI
                // and passes the address in EXTRA_EMAIL instead.
                messageToIntent = new Intent(Intent.ACTION_SEND);
                messageToIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sendTo });
            }
        }
        
        // E-mail targets get the body under both EXTRA_TEXT and "body"; any other scheme gets it
        // only as "sms_body".
        if (MAIL_TO.equals(toExtraKey)) {
            messageToIntent.putExtra(Intent.EXTRA_TEXT, body);
            messageToIntent.putExtra(MAIL_BODY, body);
        }
        else {
            messageToIntent.putExtra(SMS_BODY, body);
        }
        
        // Registered on every call, including after recreation, and before any app is launched; a
        // repeat registration replaces the reference held in smsObserver.
        if(SMS_TO.equals(toExtraKey))
            registerSmsObserver();
        
        // Candidates come from resolving ACTION_SENDTO on the target URI, even when the intent
        // actually launched is ACTION_SEND, as for forwards and e-mail replies.
        List<ResolveInfo> chooserOptions = getChooserOptions(messageTo);
        
        // Copies the local results into the fields that startChooser and the dialog read.
        this.chooserOptions = chooserOptions;
        this.messageToIntent = messageToIntent;
        if(showChooser)
            startChooser();
        
    }

    private void startChooser() {
        // With several candidates the dialog decides; with exactly one it is launched directly;
        // with none nothing is started and the activity stays open.
        if (chooserOptions.size() > 1) {
            showChooserDialogFragment();
        }
        else if (!chooserOptions.isEmpty()) {
            // set the class name to that of the only matching activity
            if(MAIL_TO.equals(toExtraKey) || SMS_TO.equals(toExtraKey))
                messageToIntent.setClassName(chooserOptions.get(0).activityInfo.packageName,
                        chooserOptions.get(0).activityInfo.name);
            // For a mailto or smsto scheme the intent has just been pinned to the single match's
            // class; other schemes launch it implicitly.
            startActivityForResult(messageToIntent, ACTIVITY_CODE_SMS_SEND);
        }
    }
    
    private List<ResolveInfo> getChooserOptions() {
        return chooserOptions;
    }
    
    private Intent getMessageToIntent() {
        return messageToIntent;
    }
    
    private List<ResolveInfo> getChooserOptions(Uri messageTo) {
        PackageManager manager = getPackageManager();
        // This probe intent only serves the query and is never launched; a forward carries the
        // body under "body", and a reply carries an empty "sms_body".
        Intent tempIntent = new Intent(Intent.ACTION_SENDTO, messageTo);
        if(isMessageForwarding)
            tempIntent.putExtra(MAIL_BODY, body);
        else
            tempIntent.putExtra(SMS_BODY, "");
        // GET_RESOLVED_FILTER fills each ResolveInfo's filter field. The order of the returned
        // list is the order shown in the dialog, and the click index is mapped back through it.
        List<ResolveInfo> chooserOptions = manager.queryIntentActivities(tempIntent,
                PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        return chooserOptions;
    }

    /**
     * Shows the {@link AppChooserDialogFragment} including the option close the dialog by pressing back.
     */
    private void showChooserDialogFragment() {
        DialogFragment appChooserFragment = new AppChooserDialogFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Because the dialog is on the back stack, back dismisses it as a cancel, and onCancel
        // then finishes the activity.
        ft.addToBackStack(null);
        appChooserFragment.show(ft, AppChooserDialogFragment.TAG);
    }

    /**
     * DialogFragment showing the apps that can handle the intent.
     */
    public static class AppChooserDialogFragment extends DialogFragment {

        public static final String TAG = "AppChooserDialogFragment";
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AppChooserActivity ctx = (AppChooserActivity) getActivity();
            // Reads the options and intent stored by startMessageActivity; the click handler below
            // changes this same intent object.
            final List<ResolveInfo> chooserOptions = ctx.getChooserOptions();
            final Intent messageToIntent = ctx.getMessageToIntent();

            // apps keeps the order of chooserOptions, so a row position or a click index selects
            // the same entry in both.
            final ActivityInfo[] apps = new ActivityInfo[chooserOptions.size()];
            int counter = 0;
            for (ResolveInfo app : chooserOptions) {
                apps[counter++] = app.activityInfo;
            }

            builder.setTitle(getResources().getString(R.string.chooser_title));

            // custom {@link ArrayAdapter} which takes care of the icon and label for an app:
            ArrayAdapter<ActivityInfo> adapter = new ArrayAdapter<ActivityInfo>(getActivity(),
                    R.layout.chooser_item, apps) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    // Each row is inflated anew and convertView is not reused; the icon and label
                    // come from the package manager for the activity's application.
                    View item = inflater.inflate(R.layout.chooser_item, null);
                    ActivityInfo activityInfo = apps[position];
                    ApplicationInfo appInfo = activityInfo.applicationInfo;
                    // set icon in ImageView
                    ImageView icon = (ImageView) item.findViewById(R.id.choose_app_icon);
                    TextView name = (TextView) item.findViewById(R.id.choose_app_name);
                    icon.setImageDrawable(ctx.getPackageManager().getApplicationIcon(appInfo));
                    name.setText(ctx.getPackageManager().getApplicationLabel(appInfo));
                    item.requestLayout();
                    item.invalidate();
                    return item;
                }
            };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The shared messageToIntent is made explicit for the chosen app. The activity
                    // starts it, so the result comes back to the activity, not to this dismissed
                    // dialog.
                    messageToIntent.setClassName(chooserOptions.get(which).activityInfo.packageName,
                            chooserOptions.get(which).activityInfo.name);
                    ctx.startActivityForResult(messageToIntent, ACTIVITY_CODE_SMS_SEND);
                }
            });
            return builder.create();
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Finishes without calling setResult, so the activity that started this one receives
            // RESULT_CANCELED and no app is launched.
            getActivity().finish();
        }
    }

}
