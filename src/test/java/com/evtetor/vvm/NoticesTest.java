/*
 * Checks the notices the client posts, by provoking a sync error, roaming, a SIM change, a SIM
 * that cannot be used, and a widget update. Each notice is read from the shadow
 * NotificationManager by its id. Tapping a notice means opening the screen named in its saved
 * content intent. Each button click is followed by opening the screen that the click started, so a
 * test walks the same chain of screens a user would. Each test builds its own TestPhone, so one
 * can pass a constructor argument, and tearDown stops it.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evtetor.vvm.ui.AllowRoamingActivity;
import com.evtetor.vvm.ui.ErrorDetailsActivity;
import com.evtetor.vvm.ui.MessagesListActivity;
import com.evtetor.vvm.ui.PermanentSimSwapActivity;
import com.evtetor.vvm.ui.PlaybackActivity;
import com.evtetor.vvm.ui.homewidget.VoiceMailWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nl.prirotor.vvm.R;

/** Error and roaming notices, the details screen, SIM changes and the home widget. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private TestPhone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /**
     * Returns the notification posted under this id, which lets a test see the ticker replaced on
     * the same id.
     */
    private Notification notice(int id) {
        return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps a notice: the screen that it opens. */
    private <T extends Activity> T tap(Notification notice, Class<T> screen) {
        // The saved intent of the notice's PendingIntent must name the expected screen before that
        // screen is opened with it.
        Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return TestPhone.open(screen, intent);
    }

    /**
     * Text of the error message on the details screen.
     */
    private static String details(ErrorDetailsActivity screen) {
        return ((TextView) screen.findViewById(R.id.errorTextView)).getText().toString();
    }

    @Test
    public void aFailingSyncPostsANoticeWhoseDetailsOfferItsAction() throws Exception {
        phone = new TestPhone();
        phone.logInAndSync();
        // Logs in and syncs while the server is up, then stops the server and delivers a sync
        // message. Ten seconds of device time let the failing sync post notice 3.
        phone.server.stop();
        phone.device.deliver("//VVM:SYNC:ev=MBU");
        phone.device.run(Duration.ofSeconds(10));

        ErrorDetailsActivity screen = tap(notice(3), ErrorDetailsActivity.class);
        assertEquals("The voicemail server could not be reached. The app tries again later.", details(screen));
        TextView button = (TextView) screen.findViewById(R.id.actionButtonOne);
        assertEquals("Open voicemail", button.getText().toString());
        // This error offers only one action, so the second button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.actionButtonTwo).getVisibility());
        button.performClick();
        assertEquals(MessagesListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The button opens the messages list and closes the details screen.
        assertTrue(screen.isFinishing());
    }

    /** Taps a button of the roaming notice's details and lets the choice take effect. */
    private void answerRoaming(int button) {
        ErrorDetailsActivity screen = tap(notice(2), ErrorDetailsActivity.class);
        screen.findViewById(button).performClick();
        Intent choice = shadowOf(screen).getNextStartedActivity();
        TestPhone.open(AllowRoamingActivity.class, choice);
        phone.device.run(Duration.ofSeconds(5));
    }

    @Test
    public void aRoamingUserIsAskedAndAllowingFetchesTheMessages() throws Exception {
        phone = new TestPhone();
        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.device.setRoaming(true);
        // With roaming on, the first sync fetches nothing and posts the "Roaming" notice instead.
        phone.logInAndSync();
        assertTrue(phone.messages().isEmpty());
        assertEquals("Roaming", notice(2).tickerText.toString());

        answerRoaming(R.id.actionButtonOne);
        assertEquals(1, phone.messages().size());
    }

    @Test
    public void disallowingRoamingKeepsTheMessagesOnTheServerAndSaysSo() throws Exception {
        phone = new TestPhone();
        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.device.setRoaming(true);
        phone.logInAndSync();

        answerRoaming(R.id.actionButtonTwo);
        assertTrue(phone.messages().isEmpty());
        // Disallowing keeps notice id 2 but changes its ticker to "Roaming off".
        assertEquals("Roaming off", notice(2).tickerText.toString());
    }

    @Test
    public void inCallModeTheRoamingNoticeLeadsToTheSettingsOrCallsTheMailbox() throws Exception {
        phone = new TestPhone();
        // commit() stores the "call" value before the login reads it. With it the notice is
        // "Roaming off" at once, and its buttons lead to the settings or to a call.
        android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString("roaming_preferencescreen", "call").commit();
        phone.device.setRoaming(true);
        phone.logInAndSync();
        assertEquals("Roaming off", notice(2).tickerText.toString());

        ErrorDetailsActivity screen = tap(notice(2), ErrorDetailsActivity.class);
        assertEquals("Settings", ((TextView) screen.findViewById(R.id.actionButtonOne)).getText().toString());
        screen.findViewById(R.id.actionButtonOne).performClick();
        // AllowRoamingActivity, opened with the button's intent, itself goes on to
        // SettingsActivity.
        Activity settings = TestPhone.open(AllowRoamingActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(com.evtetor.vvm.ui.SettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The notice is tapped again to get a new details screen for the second button.
        screen = tap(notice(2), ErrorDetailsActivity.class);
        screen.findViewById(R.id.actionButtonTwo).performClick();
        Activity call = TestPhone.open(AllowRoamingActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(Intent.ACTION_CALL, shadowOf(call).getNextStartedActivity().getAction());
    }

    @Test
    public void aChangedSimIsNoticedAndConfirmingItClearsTheOldAccount() throws Exception {
        phone = new TestPhone();
        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.logInAndSync();
        assertEquals(1, phone.messages().size());

        // The phone restarts with a different SIM. Opening the list with no intent then starts the
        // error details at once.
        phone.restartWithSim("204089999999999", "20408");
        Activity list = TestPhone.open(MessagesListActivity.class, null);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(ErrorDetailsActivity.class.getName(), details.getComponent().getClassName());

        ErrorDetailsActivity screen = tap(notice(6), ErrorDetailsActivity.class);
        screen.findViewById(R.id.actionButtonOne).performClick();
        Intent swap = shadowOf(screen).getNextStartedActivity();
        // PermanentSimSwapActivity finishes as soon as it opens. One second later the stored
        // messages are gone and the credentials have no token.
        assertTrue(TestPhone.open(PermanentSimSwapActivity.class, swap).isFinishing());
        phone.device.run(Duration.ofSeconds(1));
        assertTrue(phone.messages().isEmpty());
        assertNull(ServerState.getInstance().getPrirotorCredentials().getToken());
    }

    @Test
    public void aSimOfAnotherOperatorBlocksTheClient() throws Exception {
        // With this constructor argument the client posts "Wrong SIM" as notice 5 and will not
        // show the list.
        phone = new TestPhone("26201");
        assertEquals("Wrong SIM", notice(5).tickerText.toString());
        Activity list = TestPhone.open(MessagesListActivity.class, null);
        assertTrue(list.isFinishing());
        Intent details = shadowOf(list).getNextStartedActivity();
        ErrorDetailsActivity screen = TestPhone.open(ErrorDetailsActivity.class, details);
        assertEquals("This SIM card can not be used for visual voicemail.", details(screen));
        screen.findViewById(R.id.actionButtonOne).performClick();
        assertTrue(screen.isFinishing());
        // Here the only button just closes the screen and starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theWidgetShowsNewMessagesAndOpensThem() throws Exception {
        phone = new TestPhone();
        // The enabled broadcast is sent directly to the widget provider before the widget is
        // created. After one second the no-message view is showing.
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(phone.app, VoiceMailWidgetProvider.class)));
        int widget = shadowOf(AppWidgetManager.getInstance(phone.app))
                .createWidget(VoiceMailWidgetProvider.class, R.layout.simple_widget_layout);
        phone.device.run(Duration.ofSeconds(1));
        View shown = shadowOf(AppWidgetManager.getInstance(phone.app)).getViewFor(widget);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widget_no_msg).getVisibility());

        phone.server.store(TestPhone.MSISDN, "0612345678", System.currentTimeMillis(), 12, TestPhone.AUDIO);
        phone.logInAndSync();
        shown = shadowOf(AppWidgetManager.getInstance(phone.app)).getViewFor(widget);
        // After the sync, the widget's new-message view shows the count of one.
        assertEquals("1", ((TextView) shown.findViewById(R.id.widget_new_msg)).getText().toString());
        // each update comes to a new provider, and they share one watch on the messages
        int watches = 0;
        // A name-prefix match also counts the provider's nested and anonymous classes, so the
        // single watch is found whatever class holds it.
        for (android.database.ContentObserver o : shadowOf(phone.app.getContentResolver())
                .getContentObservers(com.evtetor.vvm.provider.Messages.CONTENT_SUMMARY_URI)) {
            watches += o.getClass().getName().startsWith(VoiceMailWidgetProvider.class.getName()) ? 1 : 0;
        }
        assertEquals(1, watches);
        shown.findViewById(R.id.widget_new_msg).performClick();
        // Clicking the count starts PlaybackActivity from the application context.
        Intent opened = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), opened.getComponent().getClassName());

        phone.server.stop();
        phone.device.deliver("//VVM:SYNC:ev=MBU");
        // A failing sync hides the count, and the no-message view then leads to the error details.
        phone.device.run(Duration.ofSeconds(5));
        shown = shadowOf(AppWidgetManager.getInstance(phone.app)).getViewFor(widget);
        assertEquals(View.GONE, shown.findViewById(R.id.widget_new_msg).getVisibility());
        shown.findViewById(R.id.widget_no_msg).performClick();
        assertEquals(ErrorDetailsActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }
}

