package com.evtetor.vvm;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;

/** Base of the tests that run on a {@link TestPhone}: a new phone for each test. */
public abstract class PhoneTest {

    protected TestPhone phone;

    @Before
    public void startPhone() throws Exception {
        phone = new TestPhone();
    }

    @After
    public void stopPhone() throws Exception {
        phone.stop();
    }

    /** Three voicemails wait on the server, the user logs in and the sync fetches them. */
    protected void logInWithThreeMessages() {
        long now = System.currentTimeMillis();
        phone.server.store(TestPhone.MSISDN, "0611111111", now - 3000, 30, TestPhone.AUDIO);
        phone.server.store(TestPhone.MSISDN, "0622222222", now - 2000, 10, TestPhone.AUDIO);
        phone.server.store(TestPhone.MSISDN, "0633333333", now - 1000, 20, TestPhone.AUDIO);
        phone.logInAndSync();
    }
}
