package com.evtetor.vvm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.ui.MessagesListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private TestPhone phone;

    @Before
    public void setUp() throws Exception {
        phone = new TestPhone();
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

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
}
