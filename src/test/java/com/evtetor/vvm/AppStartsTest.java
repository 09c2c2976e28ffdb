/*
 * Checks that the application sets up its collaborators and that the first start goes from the
 * launcher's message list to the login screen. The test reads six application services by key and
 * checks each type, opens the list with the launch intent, and follows the activity it starts. On
 * the login screen it fills the three fields and tracks the login button's enabled state as they
 * change.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.ui.MessagesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import nl.prirotor.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartsTest {

    @Test
    public void applicationJoinsItsCollaboratorsAndLauncherAsksForLogin() {
        VoiceMailApplication app = (VoiceMailApplication) RuntimeEnvironment.getApplication();
        // Each key must give an object of the expected type; a missing service fails its
        // instanceof check.
        assertTrue(app.getApplicationService(VoicemailApplicationContext.SYNCHRONIZATION_MANAGER) instanceof SynchronizationManager);
        assertTrue(app.getApplicationService(VoicemailApplicationContext.ACCESS_CONTROLLER) instanceof AccessController);
        assertTrue(app.getApplicationService(VoicemailApplicationContext.SMS_HANDLER) instanceof com.evtetor.vvm.prirotor.sms.PrirotorSMSHandler);
        assertTrue(app.getApplicationService(VoicemailApplicationContext.ACCOUNT_STATE_MANAGER) instanceof AccountStateManager);
        assertTrue(app.getApplicationService(VoicemailApplicationContext.CONNECTION_MONITOR) instanceof com.evtetor.vvm.conmonitor.ConnectionMonitor);
        assertTrue(app.getApplicationService(VoicemailApplicationContext.LICENSE_MANAGER) instanceof LicenseManager);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no account set up, the list screen starts the login screen at once; the test takes
        // that started intent.
        Activity list = Robolectric.buildActivity(MessagesListActivity.class, launcher).setup().get();
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(PrirotorLoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the intent the list started, as the system would.
        Activity login = Robolectric.buildActivity(PrirotorLoginActivity.class, next).setup().get();
        Button button = (Button) login.findViewById(R.id.login_button);
        // The button stays disabled until every field holds an accepted value.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.msisdn_edit)).setText("61234567");
        ((EditText) login.findViewById(R.id.mailbox_number_edit)).setText("1");
        ((EditText) login.findViewById(R.id.pin_edit)).setText("123");
        // With the other two fields filled, a three-digit pin keeps it disabled; the four-digit
        // pin below enables it.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.pin_edit)).setText("1234");
        assertTrue(button.isEnabled());
    }
}
