/*
 * Works the settings, PIN, greeting and about screens under Robolectric, as a user would. The tap
 * and choose helpers act on preferences by key: tap goes through the list's click handler and
 * choose goes through the entry's change listener. userSetting reads back what the app stored in
 * the user_settings_prefs file. Most tests log in and sync first, since the PIN and greeting
 * entries are absent before login.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetor.vvm.ui.AboutActivity;
import com.evtetor.vvm.ui.ChangeTuiPin;
import com.evtetor.vvm.ui.SettingsActivity;
import com.evtetor.vvm.ui.prirotor.PrirotorGreetingActivity;
import com.evtetor.vvm.ui.prirotor.PrirotorGreetingsPlaybackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import nl.prirotor.vvm.R;

/** Settings, PIN change, greetings and about, as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends PhoneTest {


    /** Taps the entry with that key in the settings list. */
    private static void tap(SettingsActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListView list = screen.getListView();
        // Walks the flat root adapter, whose items are the preferences in list order, and clicks
        // the first entry with the key, passing its index as both position and id.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) root.getRootAdapter().getItem(i)).getKey())) {
                root.onItemClick(list, null, i, i);
                return;
            }
        }
        // Fails the test when no entry has that key.
        throw new AssertionError("no entry " + key);
    }

    /** Chooses a value of a list entry, as its dialog does when the user taps one. */
    private static void choose(SettingsActivity screen, String key, String value) {
        android.preference.ListPreference entry = (android.preference.ListPreference) screen.getPreferenceScreen()
                .findPreference(key);
        // Runs the entry's change listener as a tapped dialog value would, and stores the value
        // only if the listener accepts it.
        if (entry.getOnPreferenceChangeListener().onPreferenceChange(entry, value)) {
            entry.setValue(value);
        }
    }

    private static String userSetting(Context context, String key) {
        // String.valueOf turns a missing key into "null" and a stored boolean into "true" or
        // "false", so values are compared as text.
        return String.valueOf(context.getSharedPreferences("user_settings_prefs", 0).getAll().get(key));
    }

    @Test
    public void settingsOfferWhatTheAccountAllowsAndStoreWhereTheirReadersLook() {
        SettingsActivity before = TestPhone.open(SettingsActivity.class, null);
        // Before login, the PIN and greeting entries are absent.
        assertNull(before.getPreferenceScreen().findPreference("pin_preferencescreen"));
        assertNull(before.getPreferenceScreen().findPreference("greeting_preferencescreen"));

        phone.logInAndSync();
        SettingsActivity screen = TestPhone.open(SettingsActivity.class, null);
        tap(screen, "pin_preferencescreen");
        assertEquals(ChangeTuiPin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "greeting_preferencescreen");
        assertEquals(PrirotorGreetingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        choose(screen, "message_deletion_preferencescreen", "message");
        // The choice is stored under "delete_preference", a key other than the entry's own.
        assertEquals("message", userSetting(phone.app, "delete_preference"));

        // The autoplay entry toggles on tap; after one tap the stored value is false.
        tap(screen, "message_autoplay_preferencescreen");
        assertEquals("false", userSetting(phone.app, "user_settings_autoplay"));
    }

    @Test
    public void choosingARoamingModeWhileRoamingPostsItsNotice() {
        phone.logInAndSync();
        phone.device.setRoaming(true);
        SettingsActivity screen = TestPhone.open(SettingsActivity.class, null);
        // Roaming is on before the screen opens, so choosing "call" must post the notice.
        choose(screen, "roaming_preferencescreen", "call");
        phone.device.run(Duration.ofMillis(500));

        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is read by its id, 2, so it must be posted under that id.
        Notification notice = shadowOf(nm).getNotification(2);
        assertEquals("Roaming off", notice.tickerText.toString());
    }

    private String pinCheck(String current, String next, String repeated) {
        ChangeTuiPin screen = TestPhone.open(ChangeTuiPin.class, null);
        ((TextView) screen.findViewById(R.id.nut_current_pin_dialog_text_entry)).setText(current);
        ((TextView) screen.findViewById(R.id.nut_new_pin_dialog_text_entry)).setText(next);
        ((TextView) screen.findViewById(R.id.nut_pin_confirm_text_entry)).setText(repeated);
        // No device time runs after the click, so the latest dialog is the screen's own check or
        // its progress dialog.
        screen.findViewById(R.id.nut_change_pin_button).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pinChecksStopWrongEntriesBeforeTheServer() {
        phone.logInAndSync();
        // Each call breaks one rule: an empty current PIN, a differing repeat, a two-digit current
        // PIN, a two-digit new PIN. The last call passes all of them and reaches the progress
        // dialog.
        assertEquals("Enter your current PIN.", pinCheck("", "5678", "5678"));
        assertEquals("The new PIN and its repetition differ.", pinCheck("1234", "5678", "5679"));
        assertEquals("The current PIN is too short.", pinCheck("12", "5678", "5678"));
        assertEquals("The PIN needs at least 4 digits.", pinCheck("1234", "56", "56"));
        assertEquals("Changing the PIN…", pinCheck("1234", "5678", "5678"));
    }

    @Test
    public void aRecordedGreetingPlaysAndIsUploaded() {
        phone.logInAndSync();
        PrirotorGreetingActivity screen = TestPhone.open(PrirotorGreetingActivity.class, null);
        android.view.View record = screen.findViewById(R.id.record);
        assertTrue(record.isEnabled());
        record.performClick();
        phone.device.run(Duration.ofSeconds(5));
        assertEquals("3s", ((TextView) screen.findViewById(R.id.recordingTime)).getText().toString());
        // The second tap stops recording, after which the playback fragment must fill
        // R.id.content.
        screen.findViewById(R.id.record).performClick();
        phone.device.run(Duration.ofSeconds(3));

        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof PrirotorGreetingsPlaybackFragment);
        screen.findViewById(R.id.play).performClick();
        phone.device.run(Duration.ofMillis(500));
        assertNotEquals("-", ((TextView) screen.findViewById(R.id.remainingTime)).getText().toString());

        // Activating uploads the recording itself, so the server's greeting must be more than 100
        // bytes with the header checked below.
        screen.findViewById(R.id.activate).performClick();
        phone.device.run(Duration.ofSeconds(2));
        assertEquals("The greeting is active.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        byte[] stored = phone.server.greeting(TestPhone.MSISDN, "voicemail");
        assertTrue(stored.length > 100);
        // The first six bytes must be the AMR file header; ISO-8859-1 maps each byte to one
        // character.
        assertEquals("#!AMR\n", new String(stored, 0, 6, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void rerecordingAsksFirst() {
        phone.logInAndSync();
        PrirotorGreetingActivity screen = TestPhone.open(PrirotorGreetingActivity.class, null);
        screen.findViewById(R.id.record).performClick();
        phone.device.run(Duration.ofSeconds(3));
        screen.findViewById(R.id.record).performClick();
        phone.device.run(Duration.ofSeconds(3));
        // With a recording made, rerecording asks first, and confirming removes the playback
        // fragment.
        TestPhone.chooseMenuItem(screen, R.id.menu_greeting_rerecord);
        phone.device.run(Duration.ofMillis(300));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard recording?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.device.run(Duration.ofMillis(300));
        assertFalse(screen.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof PrirotorGreetingsPlaybackFragment);
    }

    @Test
    public void aboutShowsItsText() {
        AboutActivity screen = TestPhone.open(AboutActivity.class, null);
        String text = ((TextView) screen.findViewById(R.id.description)).getText().toString();
        // The text is passed as the failure message, so a mismatch shows what the screen held.
        assertTrue(text, text.contains("Version 1.0"));
    }
}
