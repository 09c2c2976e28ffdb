/*
 * Drives the voicemail playback screen under Robolectric and starts it the two ways the app does:
 * from a click on an inbox row and from the pending intent of the new-voicemail notification. Each
 * test begins with the three messages that logInWithThreeMessages stores, and most first set
 * autoplay in the shared preferences. Tests read the shown page through page and text, which look
 * up the current fragment of the pager. The assertions tie inbox row 0 to the third entry of
 * phone.messages() and row 1 to the second, so the pager runs in the reverse order of that list.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetor.vvm.ui.MessagesListActivity;
import com.evtetor.vvm.ui.PlaybackActivity;
import com.evtetor.vvm.ui.PlaybackOptions;
import com.evtetor.vvm.ui.PlaybackViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import nl.prirotor.vvm.R;

/** The playback screen, opened as the list and the new-message notification open it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest extends PhoneTest {

    @Before
    public void logIn() {
        // Runs before each test, so every test starts logged in with the same three stored
        // messages.
        logInWithThreeMessages();
    }

    /** Taps a row of the inbox and starts the playback screen that the tap asks for. */
    private PlaybackActivity tapRow(int row) {
        // The list gets two seconds to load before the click, since getChildAt only reaches rows
        // that have views. tapRow does not wait after opening the playback screen, and the
        // next-key test relies on that.
        MessagesListActivity list = TestPhone.open(MessagesListActivity.class, null);
        phone.device.run(Duration.ofSeconds(2));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        rows.getChildAt(row).performClick();
        // The click only asks for the activity; the shadow records that intent, and opening it
        // here is what starts the screen.
        Intent playback = shadowOf(list).getNextStartedActivity();
        return TestPhone.open(PlaybackActivity.class, playback);
    }

    /** Taps a row of the inbox and lets the playback screen load. */
    private PlaybackActivity openRow(int row) {
        PlaybackActivity screen = tapRow(row);
        // Lets the playback screen load its page before the caller reads from it.
        phone.device.run(Duration.ofSeconds(2));
        return screen;
    }

    /** The page that the pager shows. */
    private static android.view.View page(android.app.Activity screen) {
        PlaybackViewPager pager = (PlaybackViewPager) screen.findViewById(R.id.pager);
        // Reads the view of the fragment at the pager's current index, so after setCurrentItem the
        // helpers read the new page.
        return ((PlaybackActivity.PagerAdapter) pager.getAdapter()).getFragmentAt(pager.getCurrentItem()).getView();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) page(screen).findViewById(id)).getText().toString();
    }

    private static void prefs(Context context, String key, boolean value) {
        // commit writes at once, so the setting is in place before the screen that reads it opens.
        context.getSharedPreferences("user_settings_prefs", 0).edit().putBoolean(key, value).commit();
    }

    @Test
    public void aTappedRowOpensInThePagerOfTheSameListAndPlaysAndBecomesSeen() {
        prefs(phone.app, "user_settings_autoplay", false);
        PlaybackActivity screen = openRow(1);
        PlaybackViewPager pager = (PlaybackViewPager) screen.findViewById(R.id.pager);
        // Opening row 1 puts all three messages in the pager, with row 1 as the current page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("0622222222", text(screen, R.id.callerNumber));
        // With autoplay off, opening the message leaves it unseen; only the play click below marks
        // it.
        assertTrue(phone.messages().get(1).contains("seen=0"));

        page(screen).findViewById(R.id.play).performClick();
        phone.device.run(Duration.ofSeconds(3));
        // Seen is written some time after playback starts, so it is polled for up to two more
        // seconds rather than read once.
        assertTrue(phone.device.runUntil(() -> phone.messages().get(1).contains("seen=1"), Duration.ofSeconds(2)));
        assertNotEquals("-", text(screen, R.id.playingTime));
        assertTrue(text(screen, R.id.remainingTime).endsWith("s"));

        page(screen).findViewById(R.id.play).performClick();
        phone.device.run(Duration.ofMillis(200));
        android.widget.SeekBar bar = (android.widget.SeekBar) page(screen).findViewById(R.id.progressBar);
        bar.setProgress(1500);
        // setProgress alone reports fromUser as false, so the listener is called by hand with
        // true, as a user drag would do. A progress of 1500 shows as "1s", so the shown time drops
        // the fraction of a second.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        assertEquals("1s", text(screen, R.id.playingTime));
        // After this click the playing time must stay put for a full second, which holds only
        // while playback is paused.
        page(screen).findViewById(R.id.play).performClick();
        String paused = text(screen, R.id.playingTime);
        phone.device.run(Duration.ofSeconds(1));
        assertEquals(paused, text(screen, R.id.playingTime));

        // Turning to page 2 shows the third row, which has a different caller.
        pager.setCurrentItem(2);
        phone.device.run(Duration.ofSeconds(1));
        assertEquals("0611111111", text(screen, R.id.callerNumber));
    }

    @Test
    public void afterASwitchToTheHeadsetTheMessageStillPlays() {
        prefs(phone.app, "user_settings_autoplay", false);
        PlaybackActivity screen = openRow(0);
        android.media.AudioManager audio = (android.media.AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // Switches the audio route to a Bluetooth headset and sends the app's route-change
        // broadcast, so the fragment has handled the switch before play is pressed.
        audio.setBluetoothA2dpOn(true);
        phone.app.sendBroadcast(new Intent(PlaybackOptions.ACTION_A2DP_SINK_CHANGED));
        phone.device.run(Duration.ofSeconds(2));

        page(screen).findViewById(R.id.play).performClick();
        phone.device.run(Duration.ofMillis(500));
        PlaybackViewPager pager = (PlaybackViewPager) screen.findViewById(R.id.pager);
        // Reads isPlaying from the current fragment itself after half a second of playback on the
        // new route.
        assertTrue(((com.evtetor.vvm.ui.PlaybackFragment) ((PlaybackActivity.PagerAdapter) pager.getAdapter())
                .getFragmentAt(pager.getCurrentItem())).isPlaying());
    }

    @Test
    public void theNextKeyWaitsForTheListAndThenTurnsThePage() {
        prefs(phone.app, "user_settings_autoplay", false);
        // Unlike openRow, tapRow does not wait, so the key arrives before the pager has its list.
        PlaybackActivity screen = tapRow(0);
        android.view.KeyEvent next = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
        // The key is accepted at once, yet two seconds later the page still shows row 0, the
        // tapped message.
        assertTrue(screen.onKeyDown(next.getKeyCode(), next));
        phone.device.run(Duration.ofSeconds(2));
        assertEquals("0633333333", text(screen, R.id.callerNumber));

        // With the list loaded, the next key moves to row 1.
        screen.onKeyDown(next.getKeyCode(), next);
        phone.device.run(Duration.ofSeconds(1));
        assertEquals("0622222222", text(screen, R.id.callerNumber));
    }

    @Test
    public void autoplayFollowsTheSetting() {
        prefs(phone.app, "user_settings_autoplay", true);
        openRow(0);
        // With autoplay on, opening row 0 is enough to mark it seen; row 0 is the third entry of
        // phone.messages().
        assertTrue(phone.device.runUntil(() -> phone.messages().get(2).contains("seen=1"), Duration.ofSeconds(3)));
    }

    @Test
    public void deleteAsksAndGoesBackToTheListByDefault() {
        prefs(phone.app, "user_settings_autoplay", false);
        PlaybackActivity screen = openRow(0);
        // With the default deletion setting, delete asks first. Confirming finishes the screen and
        // gives the third entry, row 0, folder=2.
        TestPhone.chooseMenuItem(screen, R.id.menu_playback_delete);
        phone.device.run(Duration.ofMillis(300));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this message?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.device.run(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertTrue(phone.messages().get(2).contains("folder=2"));
    }

    @Test
    public void callBackAndTheSpeakerOption() {
        prefs(phone.app, "user_settings_autoplay", false);
        PlaybackActivity screen = openRow(0);
        TestPhone.chooseMenuItem(screen, R.id.menu_playback_callback);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call-back item starts an ACTION_CALL intent whose data carries row 0's caller
        // number.
        assertEquals("0633333333", call.getData().getSchemeSpecificPart());

        // isMute is read through PlaybackOptions rather than the screen, so the test compares
        // against whatever value it held before and only checks that one click of the action bar
        // button flips it.
        boolean mute = PlaybackOptions.isMute();
        screen.getSupportActionBar().getCustomView().findViewById(R.id.mute).performClick();
        assertEquals(!mute, PlaybackOptions.isMute());
    }

    @Test
    public void theNewMessageNotificationOpensItsPlayback() {
        android.content.ContentValues seen = new android.content.ContentValues();
        seen.put("is_seen", 1);
        // The update has no selection, so every stored message is marked seen and the deposited
        // one is the only new voicemail.
        phone.app.getContentResolver().update(com.evtetor.vvm.provider.Messages.CONTENT_URI, seen, null, null);
        int uid = phone.server.deposit(TestPhone.MSISDN, "0644444444", System.currentTimeMillis(), 5, TestPhone.AUDIO);
        phone.device.run(Duration.ofSeconds(10));
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Keeps the last notification whose ticker mentions a new voicemail.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.tickerText.toString().contains("new voicemail")) {
                notification = n;
            }
        }
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The pending intent holds only the content URI. When the system starts an activity it
        // fills in the MIME type from the content provider, so the type is set here by hand for
        // resolveActivity to match on.
        open.setDataAndType(open.getData(), phone.app.getContentResolver().getType(open.getData()));
        android.content.pm.ResolveInfo target = phone.app.getPackageManager().resolveActivity(open, 0);
        assertEquals(PlaybackActivity.class.getName(), target.activityInfo.name);

        PlaybackActivity screen = TestPhone.open(PlaybackActivity.class, open);
        phone.device.run(Duration.ofSeconds(2));
        assertEquals("0644444444", text(screen, R.id.callerNumber));
        // Opened from the notification, the pager holds only that one message.
        assertEquals(1, ((PlaybackViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        // The deposited message must reach seen=1 in the stored rows within three seconds of
        // opening.
        assertTrue(phone.device.runUntil(() -> phone.messages().toString().contains(uid + " 0644444444 seen=1"),
                Duration.ofSeconds(3)));
    }
}
