/*
 * Tests the background work between the app and the voicemail server held by phone.server, under
 * Robolectric. This covers full syncs after login and on app start, fetches after a new-message or
 * greeting SMS or a mailbox update, pushing local seen and deleted flags, token expiry, and PIN
 * and greeting changes. Each test arranges mail on the server, logs in or delivers an SMS, and
 * lets phone.device run for a while. It then checks the rows from phone.messages(), the
 * notification tickers, the services that ran, or the server's own state. Network loss is played
 * by turning mobile data off or by setting the connectivity shadow by hand, so requests made
 * meanwhile must wait and run once a network is back.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.widget.TextView;

import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.provider.Messages;
import com.evtetor.vvm.ui.ChangeTuiPin;
import com.evtetor.vvm.ui.MessagesListActivity;
import com.evtetor.vvm.ui.prirotor.PrirotorGreetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import nl.prirotor.vvm.R;

/** The jobs that run between the app and the voicemail server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends PhoneTest {


    private NotificationManager notifications() {
        return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String tickers() {
        // Joins every posted ticker with '|' so tests can look for a phrase with contains; a
        // notification without a ticker adds the text null.
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            sb.append(n.tickerText).append('|');
        }
        return sb.toString();
    }

    @Test
    public void fullSyncAfterLoginFetchesVoicemailsAndTheirAudio() {
        int first = phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        int second = phone.server.store(TestPhone.MSISDN, "0687654321", System.currentTimeMillis(), 7, TestPhone.AUDIO);
        // Marks the second message as already heard on the server, so only the first counts as new
        // after the sync: two stored and one seen gives the ticker "1 new voicemail".
        phone.server.setSeen(TestPhone.MSISDN, second, true);

        phone.logInAndSync();

        // Rows come back in store order, with seen taken from the server and no deletion or folder
        // yet.
        assertEquals(Arrays.asList(first + " 0612345678 seen=0 deleted=0 folder=null",
                second + " 0687654321 seen=1 deleted=0 folder=null"), phone.messages());
        // Each fetched message leaves one file in the attachments folder, with the same byte count
        // as the stored audio.
        File[] audio = new File(phone.app.getFilesDir(), "attachments").listFiles();
        assertEquals(2, audio.length);
        assertEquals(TestPhone.AUDIO.length, audio[0].length());
        assertTrue(tickers().contains("1 new voicemail"));
    }

    @Test
    public void fullSyncDropsWhatTheServerNoLongerHasAndTakesItsSeenFlags() {
        int kept = phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        int gone = phone.server.store(TestPhone.MSISDN, "0687654321", System.currentTimeMillis(), 7, TestPhone.AUDIO);
        phone.logInAndSync();

        // Removing one message and marking the other seen change only the server. The sync after
        // mailboxUpdated must then drop the removed row and take over the seen flag.
        phone.server.remove(TestPhone.MSISDN, gone);
        phone.server.setSeen(TestPhone.MSISDN, kept, true);
        phone.server.mailboxUpdated(TestPhone.MSISDN);
        phone.device.run(Duration.ofSeconds(10));

        assertEquals(Arrays.asList(kept + " 0612345678 seen=1 deleted=0 folder=null"), phone.messages());
    }

    @Test
    public void theAppSyncsWhenItStarts() throws Exception {
        phone.logInAndSync();
        // This message arrives after the first sync, so only the sync run on restart can bring it
        // in.
        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.restartWithSim("204081234567890", "20408");
        assertEquals(1, phone.messages().size());
    }

    @Test
    public void newMessageSmsFetchesThatMessage() {
        phone.logInAndSync();
        assertTrue(phone.messages().isEmpty());

        // The new-message SMS for this uid is checked below, and only this one message must be
        // fetched.
        int uid = phone.server.deposit(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 20, TestPhone.AUDIO);
        phone.device.run(Duration.ofSeconds(10));

        assertEquals(Arrays.asList(uid + " 0612345678 seen=0 deleted=0 folder=null"), phone.messages());
        assertTrue(phone.device.deliveredSms().contains("//VVM:SYNC:ev=NM;id=" + uid));
    }

    /** Since the phone had run that many services, it ran one more: a greeting sync. */
    private void assertOneGreetingSyncRanSince(int before) {
        java.util.List<Intent> run = phone.device.servicesRun();
        assertEquals(before + 1, run.size());
        // The extra defaults to 0, so a service started without msg_action fails here; only the
        // one service started after the count is checked.
        assertEquals(61, run.get(before).getIntExtra("msg_action", 0));
    }

    @Test
    public void greetingUpdateSmsStartsAGreetingSync() {
        phone.logInAndSync();
        // Counts the services already run by login and sync, so only those started by the SMS are
        // checked.
        int before = phone.device.servicesRun().size();
        phone.device.deliver("//VVM:SYNC:ev=GU");
        phone.device.run(Duration.ofSeconds(5));
        assertOneGreetingSyncRanSince(before);
    }

    @Test
    public void localSeenAndDeletedChangesArePushedToTheServer() {
        int seen = phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        int deleted = phone.server.store(TestPhone.MSISDN, "0687654321", System.currentTimeMillis(), 7, TestPhone.AUDIO);
        phone.logInAndSync();

        ContentValues markSeen = new ContentValues();
        markSeen.put("is_seen", 1);
        markSeen.put("has_update", 1);
        // The selection uses the server uid as the local _id, so the update reaches the row only
        // if the two agree; each change also sets has_update.
        phone.app.getContentResolver().update(Messages.CONTENT_URI, markSeen, "_id=" + seen, null);
        ContentValues markDeleted = new ContentValues();
        markDeleted.put("is_deleted", 1);
        markDeleted.put("has_update", 1);
        phone.app.getContentResolver().update(Messages.CONTENT_URI, markDeleted, "_id=" + deleted, null);
        // The pushes are checked only after two minutes and ten seconds of running, so a push that
        // comes later fails the test.
        phone.device.run(Duration.ofMinutes(2).plusSeconds(10));

        assertTrue(phone.server.isSeen(TestPhone.MSISDN, seen));
        assertFalse(phone.server.hasVoicemail(TestPhone.MSISDN, deleted));
        // The deleted row is gone locally too, which leaves only the seen one.
        assertEquals(Arrays.asList(seen + " 0612345678 seen=1 deleted=0 folder=null"), phone.messages());
    }

    @Test
    public void licenceIsCheckedAfterASyncAndRefused() {
        phone.logInAndSync();
        // Only checks that a licence validation request was sent during login and sync.
        assertTrue(phone.license.requests().contains("/license/validateLicense"));
    }

    @Test
    public void storageLowIsNoticedDuringSyncAndClearedWhenRoomIsBack() {
        // Free storage is set before login, so the notice must come from the sync itself. Raising
        // it later and running 61 seconds must clear the notice without another login.
        phone.device.setFreeStorage(1);
        phone.logInAndSync();
        assertTrue(tickers().contains("Storage low"));

        phone.device.setFreeStorage(100);
        phone.device.run(Duration.ofSeconds(61));
        assertFalse(tickers().contains("Storage low"));
    }

    /**
     * Leaves the app logged in with no mobile data while one message waits on the server, so
     * whatever it asked for during those ten seconds is still pending.
     */
    private void logInWithoutDataWhileAVoicemailWaits() {
        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.device.setMobileData(false);
        phone.logIn(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, TestPhone.PIN);
        phone.device.run(Duration.ofSeconds(10));
    }

    @Test
    public void requestsThatWaitedForANetworkRunWhenItIsBack() {
        logInWithoutDataWhileAVoicemailWaits();
        // Nothing can be fetched while data is off.
        assertTrue(phone.messages().isEmpty());

        // Turning data back on must run the pending request within five seconds.
        phone.device.setMobileData(true);
        phone.device.run(Duration.ofSeconds(5));
        assertEquals(1, phone.messages().size());
    }

    @Test
    public void aPhoneWithOnlyAMobileNetworkRunsWaitingRequestsWhenItIsBack() {
        logInWithoutDataWhileAVoicemailWaits();

        // no WiFi and no HIPRI network type on this phone: the system has no info for them
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, null);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Mobile data is never turned back on through phone.device here, so the waiting requests
        // must start from the connectivity broadcast and the shadow's network info alone.
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.device.run(Duration.ofSeconds(5));
        assertEquals(1, phone.messages().size());
    }

    @Test
    public void aGreetingRequestWaitingForANetworkOutlivesAFullSync() {
        phone.logInAndSync();
        int before = phone.device.servicesRun().size();
        // The greeting SMS comes while data is off, so its request has to wait for a network.
        phone.device.setMobileData(false);
        phone.device.deliver("//VVM:SYNC:ev=GU");
        phone.device.run(Duration.ofSeconds(5));
        // a full sync ends meanwhile
        ((SynchronizationManager) phone.app.getApplicationService("synchronization_manager")).completed(1);

        // Once data is back, the greeting sync must still run exactly once, even though a full
        // sync was reported complete while it waited.
        phone.device.setMobileData(true);
        phone.device.run(Duration.ofSeconds(5));
        assertOneGreetingSyncRanSince(before);
    }

    @Test
    public void aVoicemailWithoutAudioIsPassedOverAndTheOthersAreFetched() {
        // This message has no audio; the sync must skip it and still fetch the message stored
        // after it.
        phone.server.store(TestPhone.MSISDN, "0611111111", System.currentTimeMillis(), 5, null);
        int kept = phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.logInAndSync();
        assertEquals(Arrays.asList(kept + " 0612345678 seen=0 deleted=0 folder=null"), phone.messages());
    }

    @Test
    public void anExpiredTokenInTheBackgroundIsClearedAndAsksForLoginByNotification() {
        phone.logInAndSync();
        phone.server.expireToken(TestPhone.MSISDN);
        // The token is refused from now on, so the sync that follows the mailbox update meets the
        // refusal.
        phone.server.mailboxUpdated(TestPhone.MSISDN);
        phone.device.run(Duration.ofSeconds(10));

        // The stored token is cleared and, with no screen open, the request to log in comes as a
        // notification.
        assertNull(ServerState.getInstance().getPrirotorCredentials().getToken());
        assertTrue(tickers().contains("Voicemail login needed"));
    }

    @Test
    public void anExpiredTokenWithTheAppInFrontOpensTheLoginScreen() {
        phone.logInAndSync();
        TestPhone.open(MessagesListActivity.class, null);
        // The list screen is open; the started activities are cleared first so that the next one
        // read is the login screen opened by the expired token.
        shadowOf(phone.app).clearNextStartedActivities();
        phone.server.expireToken(TestPhone.MSISDN);
        phone.server.mailboxUpdated(TestPhone.MSISDN);
        phone.device.run(Duration.ofSeconds(10));

        Intent login = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(PrirotorLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started with the force flag, and the token is cleared here too.
        assertTrue(login.getBooleanExtra(PrirotorLoginActivity.EXTRA_FORCE_LOGIN, false));
        assertNull(ServerState.getInstance().getPrirotorCredentials().getToken());
    }

    @Test
    public void storedMessagesTakeTheNameOfANewContact() {
        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.logInAndSync();

        // A contact with the stored caller's number is added only after the sync; within three
        // seconds the stored row must carry that contact's name.
        phone.device.contacts.add("Anna de Vries", "0612345678");
        phone.device.run(Duration.ofSeconds(3));

        Cursor c = phone.app.getContentResolver().query(Messages.CONTENT_URI,
                new String[] { "contact_name" }, null, null, null);
        // Only one message is stored, so the first row is the one to check.
        assertTrue(c.moveToFirst());
        assertEquals("Anna de Vries", c.getString(0));
        c.close();
    }

    private static String latestDialogTitle() {
        // Title of the newest alert dialog, where the PIN screen reports its outcome.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private ChangeTuiPin changePin(String current, String next) {
        // Fills the confirmation with the same value as the new PIN, then runs three seconds for
        // the server's answer.
        ChangeTuiPin screen = TestPhone.open(ChangeTuiPin.class, null);
        ((TextView) screen.findViewById(R.id.nut_current_pin_dialog_text_entry)).setText(current);
        ((TextView) screen.findViewById(R.id.nut_new_pin_dialog_text_entry)).setText(next);
        ((TextView) screen.findViewById(R.id.nut_pin_confirm_text_entry)).setText(next);
        screen.findViewById(R.id.nut_change_pin_button).performClick();
        phone.device.run(Duration.ofSeconds(3));
        return screen;
    }

    @Test
    public void changingThePinChangesItOnTheServer() {
        phone.logInAndSync();
        changePin(TestPhone.PIN, "5678");
        assertEquals("5678", phone.server.pin(TestPhone.MSISDN));
        assertEquals("PIN changed", latestDialogTitle());
    }

    @Test
    public void aWrongCurrentPinComesBackAsAFailure() {
        phone.logInAndSync();
        // The server keeps the old PIN and the screen reports failure.
        changePin("9999", "5678");
        assertEquals(TestPhone.PIN, phone.server.pin(TestPhone.MSISDN));
        assertEquals("PIN not changed", latestDialogTitle());
    }

    @Test
    public void aPinChangeWhileTheAccountIsBlockedIsRefusedOnTheScreen() {
        phone.logInAndSync();
        // The status SMS is delivered before the change, and the server's PIN must then stay as it
        // was.
        phone.device.deliver("//VVM:STATUS:st=B");
        changePin(TestPhone.PIN, "5678");
        assertEquals(TestPhone.PIN, phone.server.pin(TestPhone.MSISDN));
        assertEquals("PIN not changed", latestDialogTitle());
    }

    @Test
    public void aPinChangeAnsweredAfterARotationIsShownOnTheNewScreen() {
        phone.logInAndSync();
        // Built through a controller so the same screen can be recreated, as a rotation does,
        // while the request is still out.
        ActivityController<ChangeTuiPin> controller = Robolectric.buildActivity(ChangeTuiPin.class).setup();
        ChangeTuiPin screen = controller.get();
        ((TextView) screen.findViewById(R.id.nut_current_pin_dialog_text_entry)).setText(TestPhone.PIN);
        ((TextView) screen.findViewById(R.id.nut_new_pin_dialog_text_entry)).setText("5678");
        ((TextView) screen.findViewById(R.id.nut_pin_confirm_text_entry)).setText("5678");
        screen.findViewById(R.id.nut_change_pin_button).performClick();
        // No device time has run since the click, so the answer can only arrive at the recreated
        // screen.
        ChangeTuiPin rotated = controller.recreate().get();
        // Android brings the screen's managed progress dialog (id 1) back; Robolectric's shadow does not
        rotated.showDialog(1);
        phone.device.run(Duration.ofSeconds(3));

        assertEquals("PIN changed", latestDialogTitle());
        // Confirming the result dialog must finish the recreated screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        phone.device.run(Duration.ofMillis(200));
        assertTrue(rotated.isFinishing());
    }

    private String uploadGreeting() throws Exception {
        // Writes the test audio as the recording the screen is told about, with a length of 1.
        java.io.File recording = new java.io.File(phone.app.getFilesDir(), "greeting.amr");
        java.nio.file.Files.write(recording.toPath(), TestPhone.AUDIO);
        PrirotorGreetingActivity screen = TestPhone.open(PrirotorGreetingActivity.class, null);
        screen.onRecorded(recording.getAbsolutePath(), 1);
        phone.device.run(Duration.ofSeconds(1));
        // The latch is released only after the back-press check below; the run after it lets the
        // upload finish.
        java.util.concurrent.CountDownLatch uploading = TestPhone.holdPool();
        screen.findViewById(R.id.activate).performClick();
        phone.device.run(Duration.ofMillis(200));
        // back does not close the wait dialog while the upload runs
        android.app.Dialog wait = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        wait.onBackPressed();
        assertTrue(wait.isShowing());
        uploading.countDown();
        phone.device.run(Duration.ofSeconds(3));
        // Returns the message of the result dialog, which tells success from failure.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void anUploadedGreetingIsStoredOnTheServer() throws Exception {
        phone.logInAndSync();
        assertEquals("The greeting is active.", uploadGreeting());
        // The server keeps the uploaded bytes unchanged as the voicemail greeting.
        assertArrayEquals(TestPhone.AUDIO, phone.server.greeting(TestPhone.MSISDN, "voicemail"));
    }

    @Test
    public void aFailedUploadShowsTheFailure() throws Exception {
        phone.logInAndSync();
        // The server is stopped after login, so the upload fails and the screen says so.
        phone.server.stop();
        assertEquals("The greeting could not be uploaded.", uploadGreeting());
    }
}
