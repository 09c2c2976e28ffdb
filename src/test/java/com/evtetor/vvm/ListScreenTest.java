/*
 * Exercises the message list screen of a logged-in phone with three messages: its row menus, the
 * options menu that follows the checked rows, sorting, the tabs and the dialogs that must survive
 * rotation and a killed process. Each test starts from openList(), which logs in and opens the
 * list; helpers read the rows afresh through rows(), check rows, pick menu entries and return what
 * was started or asked. The field list is the screen under test and is replaced whenever a test
 * rebuilds it, so every helper acts on the current screen. Work the app does in the background is
 * let run with phone.device.run or polled for with runUntil.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.evtetor.vvm.ui.MessagesListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import nl.prirotor.vvm.R;

/** The message list screen and the menu of its rows. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest extends PhoneTest {

    /**
     * Reassigned by openWithController() and restoreAfterProcessDeath(), so helpers always act on
     * the latest screen.
     */
    private MessagesListActivity list;

    @Before
    public void openList() {
        // Runs before each test; the tests read rows right away, so the phone runs two seconds for
        // the list to fill.
        logInWithThreeMessages();
        list = TestPhone.open(MessagesListActivity.class, null);
        phone.device.run(Duration.ofSeconds(2));
    }

    /**
     * Looked up on each call rather than kept, so it follows the list after the screen is rebuilt
     * or the tab changes.
     */
    private ListView rows() {
        return (ListView) list.findViewById(android.R.id.list);
    }

    @Test
    public void eachRowsMenuActsOnThatRow() {
        // The shown callers are read first, in row order, to compare with the numbers each call
        // goes to.
        String[] shown = new String[3];
        for (int row = 0; row < 3; row++) {
            shown[row] = ((android.widget.TextView) rows().getChildAt(row).findViewById(R.id.from)).getText().toString();
        }
        // Rows are taken out of order, 2 then 0 then 1, so a menu that called the number of
        // another row, such as the last one used, would fail.
        for (int row : new int[] { 2, 0, 1 }) {
            rows().getChildAt(row).findViewById(R.id.icon).performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            // Entry 0 of a row's menu starts a call whose scheme-specific part is the row's
            // number.
            menu.getListView().performItemClick(null, 0, 0);
            phone.device.run(Duration.ofMillis(200));
            Intent call = shadowOf(phone.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals(shown[row], call.getData().getSchemeSpecificPart());
        }

        // the list loads its rows again while the menu of the last row is open
        rows().getChildAt(2).findViewById(R.id.icon).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.content.ContentValues seen = new android.content.ContentValues();
        seen.put("is_seen", 1);
        // The update touches the data behind the list while the row menu is still open.
        phone.app.getContentResolver().update(com.evtetor.vvm.provider.Messages.CONTENT_URI, seen, "_id=3", null);
        phone.device.run(Duration.ofSeconds(1));
        menu.getListView().performItemClick(null, 0, 0);
        phone.device.run(Duration.ofMillis(200));
        // The call still goes to the number row 2 showed, so the open menu keeps its row's number
        // across the reload.
        assertEquals(shown[2], shadowOf(phone.app).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    private void check(int row) {
        // Tapping check_parent toggles the row's check, so calling it twice unchecks the row.
        rows().getChildAt(row).findViewById(R.id.check_parent).performClick();
    }

    /** Deletes the checked rows from the menu and confirms: the question that was asked. */
    private String deleteChecked() {
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_delete);
        phone.device.run(Duration.ofMillis(200));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question is read before the positive button closes the dialog.
        String question = shadowOf(ask).getMessage().toString();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return question;
    }

    /**
     * Filled by TestPhone.openMenu; visible() reads it, so a test opens the menu before asking
     * about items.
     */
    private android.view.Menu menu;

    private boolean visible(int itemId) {
        return menu.findItem(itemId).isVisible();
    }

    @Test
    public void menuGroupsFollowTheCheckedRows() {
        // Nothing is checked yet, so the delete item is hidden.
        menu = TestPhone.openMenu(list);
        assertFalse(visible(R.id.menu_message_list_delete));
        check(0);
        assertTrue(visible(R.id.menu_message_list_delete));
        assertTrue(visible(R.id.menu_message_save));
        assertTrue(visible(R.id.menu_message_mark_read));
        check(0);
        assertFalse(visible(R.id.menu_message_list_delete));
        assertFalse(visible(R.id.menu_message_save));

        // Message _id 3 is marked seen; the checks below expect it to be row 0.
        android.content.ContentValues seen = new android.content.ContentValues();
        seen.put("is_seen", 1);
        phone.app.getContentResolver().update(com.evtetor.vvm.provider.Messages.CONTENT_URI, seen, "_id=3", null);
        phone.device.run(Duration.ofSeconds(1));
        check(0);
        assertTrue(visible(R.id.menu_message_list_delete));
        // A seen message offers no mark read.
        assertFalse(visible(R.id.menu_message_mark_read));
        // Saving the checked row moves it to tab 1, where it is the only row.
        TestPhone.chooseMenuItem(list, R.id.menu_message_save);
        list.getSupportActionBar().setSelectedNavigationItem(1);
        // rows() is checked for null as the new tab's list may not be there yet when polling
        // starts.
        assertTrue(phone.device.runUntil(() -> rows() != null && rows().getCount() == 1, Duration.ofSeconds(5)));
        menu = TestPhone.openMenu(list);
        check(0);
        assertTrue(visible(R.id.menu_message_list_delete));
        // On the saved tab the save item stays hidden even with a row checked.
        assertFalse(visible(R.id.menu_message_save));
    }

    @Test
    public void deleteAsksAndMovesToTheDeletedTab() {
        check(1);
        // The question names how many rows are checked, one here.
        assertEquals("Delete 1 message?", deleteChecked());
        assertTrue(phone.device.runUntil(() -> rows().getCount() == 2, Duration.ofSeconds(5)));
        // The list drops from three rows to two, and the stored messages must show folder=2 for
        // the deleted one.
        assertTrue(phone.messages().toString(), phone.messages().toString().contains("folder=2"));
    }

    private String shownCallers() {
        // Joins the from texts of the visible rows with single spaces; trim() drops the trailing
        // one, and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < rows().getChildCount(); row++) {
            sb.append(((android.widget.TextView) rows().getChildAt(row).findViewById(R.id.from)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void rowsShowCallerDateAndDurationWithUnreadInBoldAndSortAsChosen() {
        // Three tabs, the third with an icon.
        assertEquals(3, list.getSupportActionBar().getTabCount());
        assertNotNull(list.getSupportActionBar().getTabAt(2).getIcon());
        // The first order shows the callers ending in 3, 2, 1; row 0 is unread, so its caller is
        // bold, and its duration reads "20s".
        assertEquals("0633333333 0622222222 0611111111", shownCallers());
        android.widget.TextView from = (android.widget.TextView) rows().getChildAt(0).findViewById(R.id.from);
        assertSame(android.graphics.Typeface.DEFAULT_BOLD, from.getTypeface());
        assertEquals("20s", ((android.widget.TextView) rows().getChildAt(0).findViewById(R.id.duration)).getText().toString());

        TestPhone.chooseMenuItem(list, R.id.menu_message_list_filter);
        phone.device.run(Duration.ofMillis(200));
        // Sort entry 2 reorders the rows to 1, 3, 2 by caller.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        assertTrue(phone.device.runUntil(() -> shownCallers().equals("0611111111 0633333333 0622222222"),
                Duration.ofSeconds(5)));
    }

    private ActivityController<MessagesListActivity> openWithController() {
        // Built through an ActivityController so the test can recreate, pause and save the screen
        // itself.
        ActivityController<MessagesListActivity> screen = Robolectric.buildActivity(MessagesListActivity.class).setup();
        list = screen.get();
        phone.device.run(Duration.ofSeconds(2));
        return screen;
    }

    @Test
    public void aSortChoiceMadeAfterARotationReachesTheRotatedScreen() {
        ActivityController<MessagesListActivity> screen = openWithController();
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_filter);
        phone.device.run(Duration.ofMillis(200));
        // Recreating while the sort dialog is open stands for a rotation; the choice made
        // afterwards must reach the new screen.
        list = screen.recreate().get();
        phone.device.run(Duration.ofSeconds(2));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        assertTrue(phone.device.runUntil(() -> shownCallers().equals("0611111111 0633333333 0622222222"),
                Duration.ofSeconds(5)));
        // the rotated screen keeps the choice for its next dialog
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_filter);
        phone.device.run(Duration.ofMillis(200));
        // The rebuilt screen's next sort dialog shows entry 2 as chosen.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    /** The process is killed in the background and the list screen is restored from its saved state. */
    private void restoreAfterProcessDeath(ActivityController<MessagesListActivity> screen) {
        Bundle saved = new Bundle();
        // Pause, save into the bundle and stop, as the system does before killing a process in the
        // background.
        screen.pause().saveInstanceState(saved).stop();
        // A new screen is set up from the saved bundle; the old instance is left stopped.
        list = Robolectric.buildActivity(MessagesListActivity.class).setup(saved).get();
        phone.device.run(Duration.ofSeconds(2));
    }

    @Test
    public void theListComesBackWithItsOpenDialogAfterTheProcessWasKilled() {
        ActivityController<MessagesListActivity> screen = openWithController();
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_filter);
        phone.device.run(Duration.ofMillis(200));
        restoreAfterProcessDeath(screen);
        AlertDialog sorting = ShadowAlertDialog.getLatestAlertDialog();
        // The restored sort dialog again lists its three entries.
        assertEquals(3, sorting.getListView().getAdapter().getCount());

        // A fresh screen with row 0 checked and the delete question open is killed and restored in
        // the same way.
        screen = openWithController();
        check(0);
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_delete);
        phone.device.run(Duration.ofMillis(200));
        restoreAfterProcessDeath(screen);
        // The restored question still counts the one checked message.
        assertEquals("Delete 1 message?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void saveMarkReadAndDeleteForGoodOnTheirTabs() {
        check(0);
        TestPhone.chooseMenuItem(list, R.id.menu_message_mark_read);
        // Marking read turns row 0's caller from bold to the default typeface.
        assertTrue(phone.device.runUntil(() -> ((android.widget.TextView) rows().getChildAt(0).findViewById(R.id.from))
                .getTypeface() == android.graphics.Typeface.DEFAULT, Duration.ofSeconds(5)));
        // The third stored message must then read seen=1.
        assertTrue(phone.messages().get(2).contains("seen=1"));

        check(0);
        TestPhone.chooseMenuItem(list, R.id.menu_message_save);
        // Saving row 0 leaves two rows in the first tab; the second tab then shows only the saved
        // caller.
        assertTrue(phone.device.runUntil(() -> rows().getCount() == 2, Duration.ofSeconds(5)));
        list.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(phone.device.runUntil(() -> rows() != null && rows().getCount() == 1, Duration.ofSeconds(5)));
        assertEquals("0633333333", shownCallers());

        check(0);
        // Deleting from the saved tab empties it and moves the message to the third tab.
        deleteChecked();
        assertTrue(phone.device.runUntil(() -> rows().getCount() == 0, Duration.ofSeconds(5)));
        list.getSupportActionBar().setSelectedNavigationItem(2);
        assertTrue(phone.device.runUntil(() -> rows() != null && rows().getCount() == 1, Duration.ofSeconds(5)));
        check(0);
        // On the third tab deleting asks about deleting for good.
        assertEquals("Delete 1 message for good?", deleteChecked());
        assertTrue(phone.device.runUntil(() -> rows().getCount() == 0, Duration.ofSeconds(5)));
    }

    @Test
    public void settingsAndAboutItemsOpenTheirScreens() {
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_settings);
        // Each item starts its screen; the test reads the next activity started from the list.
        assertEquals(com.evtetor.vvm.ui.SettingsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        TestPhone.chooseMenuItem(list, R.id.menu_message_list_about);
        assertEquals(com.evtetor.vvm.ui.AboutActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the icon of a row and chooses an entry of the menu that opens. */
    private Intent rowMenu(int row, int entry) {
        rows().getChildAt(row).findViewById(R.id.icon).performClick();
        // The row menu is the latest alert dialog once the icon is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
        phone.device.run(Duration.ofMillis(300));
        // The next activity started through the application after the chosen entry ran for 300 ms.
        return shadowOf(phone.app).getNextStartedActivity();
    }

    @Test
    public void rowMenuSendsSmsAddsContactsAndForwardsByMail() {
        // Entry 1 sends an SMS to the row's number, and for a row without a contact entry 3 adds
        // it to the contacts.
        Intent sms = rowMenu(1, 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0622222222", sms.getData().toString());
        Intent add = rowMenu(1, 3);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("0622222222", add.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

        // Entry 2 on row 0 forwards its message; the intent is opened in the app chooser as the
        // system would.
        Intent forward = rowMenu(0, 2);
        com.evtetor.vvm.ui.AppChooserActivity chooser = TestPhone.open(com.evtetor.vvm.ui.AppChooserActivity.class, forward);
        phone.device.run(Duration.ofMillis(300));
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists two apps; picking index 1 starts a send for a result carrying the
        // message's audio as AMR.
        assertEquals(2, apps.getListView().getAdapter().getCount());
        apps.getListView().performItemClick(null, 1, 1);
        Intent mail = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("org.example.webmail", mail.getComponent().getPackageName());
        assertEquals("audio/amr", mail.getType());
        android.net.Uri audio = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Row 0 is message 3 here, so its audio is file 3 of the app's content provider.
        assertEquals("content://nl.prirotor.vvm/file/3", audio.toString());
        // the mail app's answer comes back to the chooser, which hands it on and closes
        shadowOf(chooser).receiveResult(mail, android.app.Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aContactsRowOpensTheContactAndLetsTheUserChooseWhichNumberToCall() {
        // A new contact with row 0's number and a second number; the list shows the contact's name
        // in place of the number.
        phone.device.contacts.add("Anna de Vries", "0633333333", "0655555555");
        assertTrue(phone.device.runUntil(() -> shownCallers().startsWith("Anna de Vries"), Duration.ofSeconds(5)));

        // On a row that belongs to a contact, entry 3 views the contact instead of adding one.
        Intent open = rowMenu(0, 3);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        rows().getChildAt(0).findViewById(R.id.icon).performClick();
        // Entry 0 on a contact with two numbers opens a second dialog to choose which one to call.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        phone.device.run(Duration.ofMillis(300));
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, numbers.getListView().getAdapter().getCount());
        numbers.getListView().performItemClick(null, 1, 1);
        Intent call = shadowOf(phone.app).getNextStartedActivity();
        // Index 1 of the numbers dialog is the contact's second number.
        assertEquals("tel:0655555555", call.getData().toString());
    }
}
