package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.ui.MessagesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends PhoneTest {


    @Test
    public void loginStoresTheTokenOfTheStatusSmsAndOpensTheList() {
        PrirotorLoginActivity login = phone.logIn(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, TestPhone.PIN);
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MessagesListActivity.class.getName(), next.getComponent().getClassName());
        ServerState.PrirotorCredentials credentials = ServerState.getInstance().getPrirotorCredentials();
        assertTrue(credentials.hasValidConfiguration());
        assertEquals(TestPhone.MSISDN, credentials.getMsisdn());
        assertEquals(AccountStateManager.READY,
                ((AccountStateManager) phone.app.getApplicationService("account_state_manager")).getState());
    }

    private String errorAfterLogin(String msisdn, String mailbox, String pin) {
        PrirotorLoginActivity login = phone.logIn(msisdn, mailbox, pin);
        assertFalse(login.isFinishing());
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void loginErrorsEndInTheirDialogs() throws Exception {
        phone.server.addAccount("003161111111", "2", "0000", true);
        phone.server.addAccount("003162222222", "3", "4321", false);

        assertEquals("Login failed", errorAfterLogin(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, "9999"));
        assertEquals("Login failed", errorAfterLogin(TestPhone.TYPED_MSISDN, "7", TestPhone.PIN));
        assertEquals("Unknown number", errorAfterLogin("69999999", TestPhone.MAILBOX, TestPhone.PIN));
        assertEquals("Change your PIN", errorAfterLogin("61111111", "2", "0000"));
        // the status SMS of another phone's account never reaches this one
        assertEquals("No answer", errorAfterLogin("62222222", "3", "4321"));
        phone.server.stop();
        assertEquals("No connection", errorAfterLogin(TestPhone.TYPED_MSISDN, TestPhone.MAILBOX, TestPhone.PIN));
        assertFalse(ServerState.getInstance().getPrirotorCredentials().hasValidConfiguration());
    }
}
