/*
 * Shows the message list as three action-bar tabs: inbox, saved and deleted. Each tab holds its
 * own InboxListFragment as its tag. onCreate checks the access controller first. A soft-blocked
 * account is sent to an error screen and the activity finishes. Otherwise the tabs are built and
 * the login check runs, either opening the login screen or adding the playback view and starting a
 * license check. The tab-tag fragments are the shared state: the tab listener swaps them into
 * message_list_layout, menu actions and the sorting dialog reach them through the tabs, and the
 * selected one is kept across configuration changes.
 */
package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.AccessController;
import com.evtetor.vvm.LicenseManager;
import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.util.SyncNotificationManager;

import nl.prirotor.vvm.R;

public class MessagesListActivity extends AbstractVvmFragmentActivity implements DialogInterface.OnClickListener {

    /**
     * Bundle keys under which the selected tab index and the sorting choice are saved and
     * restored.
     */
    private final static String CURRENT_TAB_KEY = "currentTab";
    private final static String CURRENT_SORTING = "currentSorting";

    /**
     * Last menu passed to onPrepareOptionsMenu. It is null until the first prepare, and until then
     * setItemChecked changes nothing.
     */
    private Menu menu;

    /**
     * Index into sorting_by_spinner_array from the last dialog choice. Defaults to 0, survives
     * instance-state saves and is shown as the checked item when the dialog opens again.
     */
    private int currentSorting = 0;


    static final String TAG = "vvm_ui";


    /**
     * Single-choice sorting dialog; the chosen index goes to the onClick of the activity that
     * shows it. choices and checkItem come from its arguments, so they survive rotation and a
     * restore after the process was killed.
     */
    public static class ChoiceListFragment extends DialogFragment {
        String[] choices;
        int checkItem;

        /**
         * The framework uses this no-argument constructor to recreate the fragment, which is why
         * the values travel in arguments rather than fields.
         */
        public ChoiceListFragment() {
        }

        public ChoiceListFragment(String[] strings, int which) {
            super();
            // Keeps the same fragment instance across configuration changes such as rotation.
            setRetainInstance(true);
            Bundle args = new Bundle();
            args.putStringArray("choices", strings);
            args.putInt("checkItem", which);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            choices = getArguments().getStringArray("choices");
            checkItem = getArguments().getInt("checkItem");
            // The host activity is cast to DialogInterface.OnClickListener, so it must implement
            // it or this throws ClassCastException.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setSingleChoiceItems(choices, checkItem, (DialogInterface.OnClickListener) getActivity())
            .setTitle(R.string.sort_messages_dialog_title);
            return builder.create();
        }

        @Override
        public void onDestroyView() {
            // For a retained dialog, clearing the dismiss listener before the view is torn down
            // keeps the configuration change from dismissing and removing the fragment.
            if (getDialog() != null && getRetainInstance())
                getDialog().setOnDismissListener(null);
            super.onDestroyView();
        }
    }

    /**
     * Registered in onResume for the A2DP sink-state broadcast and unregistered in onPause. Each
     * broadcast refreshes the playback options view in the action bar.
     */
    private final BroadcastReceiver headSetReceiver = new BroadcastReceiver() {
        private static final int SWITCH_HEADSET_DELAY = 500;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(MessagesListActivity.TAG, "PlayerComponent.HEADSET_RECEIVER.new BroadcastReceiver() {...}.onReceive: "
                    + intent.getAction());
            // The Handler is created in onReceive, on the main thread, so the refresh runs there
            // 500 ms after the broadcast.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    PlaybackOptions.updateCustomView(MessagesListActivity.this.getSupportActionBar());
                }
            }, SWITCH_HEADSET_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The access controller is looked up by its string key on the application context, which
        // must be a VoicemailApplicationContext.
        AccessController access = (AccessController) ((VoicemailApplicationContext) getApplicationContext())
                .getApplicationService("access_controller");
        // A soft-blocked account never reaches the list. It shows an error (wrong SIM or SIM
        // changed) and finishes. Only the SIM-changed case leads on to PermanentSimSwapActivity.
        if (access.isSoftBlocked()) {
            if (!access.isSimChanged()) {
                Intent wrongSimErrorIntent = new Intent(getApplicationContext(), ErrorDetailsActivity.class);
                // The wrong-SIM screen only offers an OK button, and its action intent is the bare
                // "com.evtetor.vvm.close" action.
                wrongSimErrorIntent.putExtra("INTENT_ACTION", new Intent("com.evtetor.vvm.close"));
                wrongSimErrorIntent.putExtra("error_notification_id", ErrorDetailsActivity.ERROR_WRONG_SIM);
                wrongSimErrorIntent.putExtra("error_text_id", getString(R.string.error_wrong_sim_details));
                wrongSimErrorIntent.putExtra("INTENT_ACTION_BUTTON_ONE_ID", R.string.ok);
                wrongSimErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(wrongSimErrorIntent);
                finish();
            } else {
                // Here the error screen's button leads to PermanentSimSwapActivity.
                Intent actionIntent = new Intent(getApplicationContext(), PermanentSimSwapActivity.class);
                Intent simChangedErrorIntent = new Intent(this, ErrorDetailsActivity.class);
                simChangedErrorIntent.putExtra("INTENT_ACTION", actionIntent);
                simChangedErrorIntent.putExtra("error_notification_id", ErrorDetailsActivity.ERROR_SIM_CHANGED);
                simChangedErrorIntent.putExtra("error_text_id", getString(R.string.error_sim_changed_details));
                simChangedErrorIntent.putExtra("INTENT_ACTION_BUTTON_ONE_ID", R.string.error_sim_changed_button);
                simChangedErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(simChangedErrorIntent);
                finish();
            }
        } else {
            setTitle(R.string.title);
            setContentView(R.layout.message_list);
            // Tabs must exist before the login check, because showMessageList adds a custom view
            // to the same action bar. onResume runs the same check again.
            setupActionBarTabs();
            executeLoginAndStart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tab index is saved so onRestoreInstanceState can select the same tab again.
        outState.putInt(CURRENT_TAB_KEY, getSupportActionBar().getSelectedNavigationIndex());
        outState.putInt(CURRENT_SORTING, currentSorting);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key falls back to 0, the inbox tab.
        int state = savedInstanceState.getInt(CURRENT_TAB_KEY, 0);
        currentSorting = savedInstanceState.getInt(CURRENT_SORTING, 0);
        getSupportActionBar().setSelectedNavigationItem(state);
        // Only holds a fragment after a configuration change, namely the selected tab's fragment
        // returned by onRetainCustomNonConfigurationInstance. The tab rebuilt in onCreate got a
        // fresh fragment, so it is swapped for the retained one. Example: rotating on the saved
        // tab restores index 1, selects the saved tab, then replaces its new fragment with the old
        // one.
        InboxListFragment lastFragment = (InboxListFragment) getLastCustomNonConfigurationInstance();
        if (lastFragment != null) {
            getSupportActionBar().getSelectedTab().setTabListener(new ActionBarTabListener(lastFragment));
            getSupportActionBar().getSelectedTab().setTag(lastFragment);
            getSupportFragmentManager().beginTransaction().replace(R.id.message_list_layout, lastFragment).commit();
        }
    }

    /**
     * Tab order fixes the indexes: 0 inbox, 1 saved, 2 deleted. setItemChecked relies on index 1
     * being saved.
     */
    private void setupActionBarTabs() {
        ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(createTab(actionBar, "inbox", R.string.message_list_tabtitle_inbox, R.drawable.ic_tab_inbox));
        actionBar.addTab(createTab(actionBar, "saved", R.string.message_list_tabtitle_saved, R.drawable.icon_save));
        actionBar.addTab(createTab(actionBar, "deleted", R.string.message_list_tabtitle_deleted, R.drawable.ic_tab_deleted));
    }


    /**
     * Returns the selected tab's tag, which createTab set to its fragment, so the restore path can
     * cast it to InboxListFragment.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ActionBar.Tab tab = actionbar.getSelectedTab();
            if (tab != null) {
                return tab.getTag();
            }
        }
        return null;

    }

    private ActionBar.Tab createTab(ActionBar parent, String tabTag, int titleId, int iconId) {
        ActionBar.Tab tab = parent.newTab();
        // A text title is used only when iconId is -1. All three tabs pass icons, so they show
        // icons only.
        if (iconId != -1) {
            tab.setIcon(iconId);
        } else {
            tab.setText(titleId);
        }
        tab.setTag(tabTag);
        // The string tag is handed to the fragment. The tab's own tag is then replaced by that
        // fragment, which every other method casts back.
        Fragment fragment = new InboxListFragment(tabTag);
        tab.setTabListener(new ActionBarTabListener(fragment));
        tab.setTag(fragment);
        return tab;
    }


    @Override
    protected void onResume() {
        super.onResume();
        PlaybackOptions.updateCustomView(getSupportActionBar());
        // Listens for Bluetooth A2DP sink state changes so the playback view can follow the
        // headset.
        IntentFilter filter = new IntentFilter("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
        registerReceiver(headSetReceiver, filter);
        // Runs on every resume, so a lost or empty token sends the user to login and finishes this
        // activity.
        executeLoginAndStart();
        // The list is on screen, so the new-message notification is cleared.
        NotificationHelper.clearNotification(this, SyncNotificationManager.NEW_MESSAGE_NOTIFICATION);
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws if the receiver is not registered. The catch keeps onPause
        // going in that case.
        try {
            unregisterReceiver(headSetReceiver);
        } catch (Exception e) {
            Log.d(MessagesListActivity.TAG, "Receiver not registered", e);
        }
        super.onPause();
    }

    /**
     * One listener per tab, bound to that tab's fragment. It puts the fragment into
     * message_list_layout on select and takes it out on unselect.
     */
    private class ActionBarTabListener implements ActionBar.TabListener {

        private Fragment currentFragment;

        public ActionBarTabListener(Fragment currentFragment) {
            super();
            this.currentFragment = currentFragment;

        }


        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.replace(R.id.message_list_layout, currentFragment);
        }


        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ((InboxListFragment) currentFragment).clearSelection();
            // The leaving fragment is asked to clear its selection before it is removed from the
            // layout.
            ft.remove(currentFragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

    }


    /**
     * Handles the sorting dialog's choice. The order goes to every tab, not just the visible one.
     * Example: picking index 2 stores 2 in currentSorting and calls setSortingOrder(2) on the
     * inbox, saved and deleted fragments.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        currentSorting = which;

        for (int i = 0; i<getSupportActionBar().getTabCount(); i++) {
            InboxListFragment nextFragement = (InboxListFragment) getSupportActionBar().getTabAt(i).getTag();
            nextFragement.setSortingOrder(which);
        }

    }

    public void showFilterDialog() {
        DialogFragment dialog = new ChoiceListFragment(getResources().getStringArray(
                R.array.sorting_by_spinner_array), currentSorting);
        dialog.show(getSupportFragmentManager(), "SORTING");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.message_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        // The fragment now shown in the layout. Before a tab has attached one this is null, and
        // group visibility is left unchanged.
        InboxListFragment lastFragment = (InboxListFragment) getSupportFragmentManager().findFragmentById(
                R.id.message_list_layout);
        if (lastFragment != null) {
            setItemChecked(lastFragment.hasItemChecked(), lastFragment.isFirstCheckedMessageRead());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        ActionBar supportActionBar = getSupportActionBar();
        ActionBar.Tab selectedTab = supportActionBar.getSelectedTab();
        // Each tab's tag is an InboxListFragment, so this cast holds for every tab.
        final InboxListFragment currentFragment = (InboxListFragment) selectedTab.getTag();
        switch (item.getItemId()) {
        case R.id.menu_message_list_delete:
            currentFragment.deleteSelectedMessages();
            break;
        case R.id.menu_message_save:
            currentFragment.saveSelectedMessages();
            break;
        case R.id.menu_message_mark_read:
            currentFragment.markSelectedAsRead();
            break;
        case R.id.menu_message_list_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        case R.id.menu_message_list_filter:
            showFilterDialog();
            // Unlike the other actions, the filter item returns the superclass result instead of
            // always true.
            handled = super.onOptionsItemSelected(item);
            break;
        case R.id.menu_message_list_about:
            // clear the selection once the layout has processed pending events
            findViewById(R.id.message_list_layout).post(new Runnable() {
                @Override
                public void run() {
                    currentFragment.clearSelection();
                }
            });
            startActivity(new Intent(this, AboutActivity.class));
            break;
        default:
            Log.w(TAG, "Unexpected menu option:" + item);
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Delete shows only when something is checked. Mark-read shows only when something is checked
     * and the first checked message is unread. Save hides when nothing is checked or the saved tab
     * is selected. Example: one unread message checked in the inbox (index 0) gives
     * shouldEnableSave = false, so delete, mark-read and save all show. On the saved tab (index 1)
     * shouldEnableSave is true and save is hidden.
     */
    public void setItemChecked(boolean hasCheckedItems, boolean isFirstMessageRead) {
        if (menu != null) {
            menu.setGroupVisible(R.id.delete_menu_entry, hasCheckedItems);
            // no messages selected - hide mark all as read
            if (!hasCheckedItems) {
                menu.setGroupVisible(R.id.mark_read_menu_entry, false);
            } else {
                // selected message is read, there is no sense to have "mark all as read" visible
                if (isFirstMessageRead) {
                    menu.setGroupVisible(R.id.mark_read_menu_entry, false);
                } else {
                    menu.setGroupVisible(R.id.mark_read_menu_entry, true);
                }
            }
            boolean shouldEnableSave = !hasCheckedItems
                    || getSupportActionBar().getSelectedNavigationIndex() == 1;
            menu.setGroupVisible(R.id.save_entry, !shouldEnableSave);
        }
    }

    public void showMessageList() {
        PlaybackOptions.addCustomView(this, getSupportActionBar());
        LicenseManager.doLicenseCheckAsync(this, false);
    }

    /**
     * Missing credentials or an empty token open PrirotorLoginActivity and finish this one.
     * Otherwise the list view is set up.
     */
    private void executeLoginAndStart() {
        ServerState serverState = ServerState.createInstance(this);
        if (serverState.getPrirotorCredentials() == null || TextUtils.isEmpty(serverState.getPrirotorCredentials().getToken())) {
            Intent login = new Intent(this, PrirotorLoginActivity.class);
            startActivity(login);
            finish();
        } else {
            showMessageList();
        }
    }
}
