/*
 * Drives the login screen on the fresh phone that PhoneTest builds for each test, and checks how a
 * login ends. A successful login is checked through three results: the screen finishes, it opens
 * the messages list, and it stores valid credentials in the ServerState singleton. Two tests stop
 * the screen mid-login, once by recreating it as a rotation does and once by moving it to the
 * background, and check that its wait dialog and its error dialog still behave. The last test
 * lists which login inputs end in which error dialog title.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.ui.MessagesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import nl.prirotor.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends PhoneTest {


    @Test
    public void loginStoresTheTokenOfTheStatusSmsAndOpensTheList() {
        // logIn returns the login screen once the flow has run, so a successful login shows up as
        // that screen finishing.
        PrirotorLoginActivity login = phone.logIn(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, TestPhone.PIN);
        assertTrue(login.isFinishing());
        // getNextStartedActivity returns the intent the screen started, which proves the list was
        // opened from this screen.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MessagesListActivity.class.getName(), next.getComponent().getClassName());
        ServerState.PrirotorCredentials credentials = ServerState.getInstance().getPrirotorCredentials();
        assertTrue(credentials.hasValidConfiguration());
        // The stored number is compared with MSISDN, not with the TYPED_MSISDN that was entered,
        // so the test expects the stored form to differ from the typed one.
        assertEquals(TestPhone.MSISDN, credentials.getMsisdn());
        // The account state is read from the application service registered under
        // "account_state_manager"; READY means the login fully finished.
        assertEquals(AccountStateManager.READY,
                ((AccountStateManager) phone.app.getApplicationService("account_state_manager")).getState());
    }

    /** Opens the login screen and taps login with these entries. */
    private ActivityController<PrirotorLoginActivity> tapLogin(String pin) {
        // setup() runs the screen through create, start and resume, so its views exist before the
        // fields are filled.
        ActivityController<PrirotorLoginActivity> screen = Robolectric.buildActivity(PrirotorLoginActivity.class).setup();
        PrirotorLoginActivity login = screen.get();
        ((EditText) login.findViewById(R.id.msisdn_edit)).setText(TestPhone.TYPED_MSISDN);
        ((EditText) login.findViewById(R.id.mailbox_number_edit)).setText(TestPhone.MAILBOX);
        ((EditText) login.findViewById(R.id.pin_edit)).setText(pin);
        // The click only starts the login, and the background work does not run here; each caller
        // advances time as far as its own test needs.
        login.findViewById(R.id.login_button).performClick();
        return screen;
    }

    /**
     * getShownDialogs can still list dialogs that were dismissed earlier in the test, so isShowing
     * limits the count to progress dialogs on screen now.
     */
    private static int waitDialogsShown() {
        int shown = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.ProgressDialog) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void aRotationDuringLoginKeepsOneWaitDialogThatTheAnswerCloses() {
        ActivityController<PrirotorLoginActivity> screen = tapLogin(TestPhone.PIN);
        // Idling the main looper lets the wait dialog that the click posted appear before it is
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, waitDialogsShown());
        // recreate() destroys and rebuilds the screen as a rotation does, and a count of still 1
        // means the dialog was neither lost nor doubled.
        PrirotorLoginActivity rotated = screen.recreate().get();
        assertEquals(1, waitDialogsShown());

        // runUntil advances device time until the rebuilt screen finishes, and returns false if 20
        // seconds pass first.
        assertTrue(phone.device.runUntil(rotated::isFinishing, Duration.ofSeconds(20)));
        assertEquals(0, waitDialogsShown());
    }

    @Test
    public void aLoginErrorWhileTheScreenIsInTheBackgroundIsShownWhenItComesBack() {
        ActivityController<PrirotorLoginActivity> screen = tapLogin("9999");
        // The screen is paused, saves its state and is stopped, which is the order it goes through
        // when the user leaves it, so the login answer arrives while it is in the background.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // The error dialog fragment must be added under ERROR_DIALOG while the screen is still
        // stopped.
        assertTrue(phone.device.runUntil(() -> screen.get().getSupportFragmentManager()
                .findFragmentByTag(PrirotorLoginActivity.ERROR_DIALOG) != null, Duration.ofSeconds(20)));
        screen.start().resume();
        // 200 ms of device time lets the dialog show after the screen resumes.
        phone.device.run(Duration.ofMillis(200));
        assertEquals("Login failed", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Asserts that the login failed, since the screen stays open, and returns the title of the
     * latest alert dialog.
     */
    private String errorAfterLogin(String msisdn, String mailbox, String pin) {
        PrirotorLoginActivity login = phone.logIn(msisdn, mailbox, pin);
        assertFalse(login.isFinishing());
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void loginErrorsEndInTheirDialogs() throws Exception {
        // As the checks below show, the first extra account ends in the PIN change dialog and the
        // second in no answer.
        phone.server.addAccount("003161111111", "2", "0000", true);
        phone.server.addAccount("003162222222", "3", "4321", false);

        // A wrong PIN and a wrong mailbox both give the same title.
        assertEquals("Login failed", errorAfterLogin(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, "9999"));
        assertEquals("Login failed", errorAfterLogin(TestPhone.TYPED_MSISDN, "7", TestPhone.PIN));
        assertEquals("Unknown number", errorAfterLogin("69999999", TestPhone.MAILBOX, TestPhone.PIN));
        assertEquals("Change your PIN", errorAfterLogin("61111111", "2", "0000"));
        // the status SMS of another phone's account never reaches this one
        assertEquals("No answer", errorAfterLogin("62222222", "3", "4321"));
        phone.server.stop();
        // With the server stopped, the login ends in no connection and leaves no valid
        // credentials.
        assertEquals("No connection", errorAfterLogin(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, TestPhone.PIN));
        assertFalse(ServerState.getInstance().getPrirotorCredentials().hasValidConfiguration());
    }
}
