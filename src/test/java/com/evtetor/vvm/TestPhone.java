package com.evtetor.vvm;

import android.widget.EditText;

import com.evtetor.vvm.prirotor.ui.PrirotorLoginActivity;
import com.evtetor.vvm.stubs.Device;
import com.evtetor.vvm.stubs.LicenseServer;
import com.evtetor.vvm.stubs.VoicemailServer;
import com.evtetor.vvm.ui.ErrorStateManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

/**
 * A phone with the app, the voicemail and licence server stand-ins and one account, for the tests.
 */
public class TestPhone {

    /** What the login screen makes of "61234567". */
    public static final String MSISDN = "003161234567";
    public static final String TYPED_MSISDN = "61234567";
    public static final String MAILBOX = "1";
    public static final String PIN = "1234";
    public static final byte[] AUDIO = { 35, 33, 65, 77, 82, 10, 1, 2, 3 };

    public final VoiceMailApplication app = (VoiceMailApplication) RuntimeEnvironment.getApplication();
    public final Device device = new Device(app, MSISDN);
    public final VoicemailServer server = new VoicemailServer(device);
    public final LicenseServer license = new LicenseServer();

    public TestPhone() throws Exception {
        this("20408");
    }

    /** A phone whose SIM is of the given operator (MCC and MNC). */
    public TestPhone(String simOperator) throws Exception {
        server.addAccount(MSISDN, MAILBOX, PIN, false);
        server.start(18080);
        license.start(18081);
        device.setMobileData(true);
        device.insertSim(simOperator + "1234567890", simOperator);
        device.run(Duration.ofSeconds(5));
    }

    /** Logs in on the login screen as a user does and returns the screen that follows. */
    public PrirotorLoginActivity logIn(String msisdn, String mailbox, String pin) {
        org.robolectric.android.controller.ActivityController<PrirotorLoginActivity> screen =
                Robolectric.buildActivity(PrirotorLoginActivity.class).setup();
        PrirotorLoginActivity login = screen.get();
        ((EditText) login.findViewById(nl.prirotor.vvm.R.id.msisdn_edit)).setText(msisdn);
        ((EditText) login.findViewById(nl.prirotor.vvm.R.id.mailbox_number_edit)).setText(mailbox);
        ((EditText) login.findViewById(nl.prirotor.vvm.R.id.pin_edit)).setText(pin);
        login.findViewById(nl.prirotor.vvm.R.id.login_button).performClick();
        device.runUntil(() -> login.isFinishing() || login.getSupportFragmentManager().findFragmentByTag(PrirotorLoginActivity.ERROR_DIALOG) != null, Duration.ofSeconds(70));
        if (login.isFinishing()) {
            screen.pause().stop().destroy();
        }
        return login;
    }

    /** Logs in with the account and lets the first sync run. */
    public void logInAndSync() {
        logIn(TYPED_MSISDN, MAILBOX, PIN);
        device.run(Duration.ofSeconds(10));
    }

    /** The inbox as the app stores it: id, caller, is_seen, is_deleted and folder of each message. */
    public java.util.List<String> messages() {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        android.database.Cursor c = app.getContentResolver().query(com.evtetor.vvm.provider.Messages.CONTENT_URI,
                new String[] { "_id", "msg_from", "is_seen", "is_deleted", "folder_id" }, null, null, "_id");
        while (c.moveToNext()) {
            rows.add(c.getLong(0) + " " + c.getString(1) + " seen=" + c.getInt(2) + " deleted=" + c.getInt(3)
                    + " folder=" + c.getString(4));
        }
        c.close();
        return rows;
    }

    /**
     * Starts a screen as the phone does, in one go: what the screen starts in the background
     * answers only once the screen is shown. (Robolectric runs posted work between the steps of a
     * launch, so the app's pool is held until the launch is done.)
     */
    public static <T extends android.app.Activity> T open(Class<T> type, android.content.Intent intent) {
        java.util.concurrent.CountDownLatch launched = holdPool();
        try {
            org.robolectric.android.controller.ActivityController<T> screen = Robolectric.buildActivity(type, intent)
                    .create();
            // a screen that finishes while it is created is not started
            if (!screen.get().isFinishing()) {
                screen.start().postCreate(null).resume().visible();
            }
            return screen.get();
        } finally {
            launched.countDown();
        }
    }

    /** Holds the app's pool: what the app hands to it waits until the latch is counted down. */
    public static java.util.concurrent.CountDownLatch holdPool() {
        final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.ThreadPoolExecutor pool = com.evtetor.vvm.util.ConcurrencyUtil.getExecutor();
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            pool.execute(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        return held;
    }

    /**
     * Opens the options menu of a screen as the window does: the screen fills and prepares it.
     */
    public static android.view.Menu openMenu(android.app.Activity screen) {
        android.view.Menu menu = new android.widget.PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Chooses an item of the options menu that the screen's window built and shows. */
    public static void chooseMenuItem(android.app.Activity screen, int itemId) {
        screen.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, itemId, 0);
    }

    /** Ends the servers and clears what the app keeps for the life of its process. */
    public void stop() throws Exception {
        server.stop();
        license.stop();
        clearProcess();
    }

    /** The phone restarts with another SIM in it: the app's process starts anew. */
    public void restartWithSim(String subscriberId, String simOperator) throws Exception {
        clearProcess();
        device.insertSim(subscriberId, simOperator);
        app.onCreate();
        device.run(Duration.ofSeconds(5));
    }

    private static void clearProcess() throws Exception {
        reset(ServerState.class, "singletonInstance", null);
        reset(com.evtetor.vvm.ui.PlaybackOptions.class, "instance", null);
        reset(com.evtetor.vvm.ui.AbstractVvmFragmentActivity.class, "resumedScreens", 0);
        reset(ErrorStateManager.class, "notificationErrorPool", new HashMap<Integer, Object>());
        reset(com.evtetor.vvm.ui.homewidget.VoiceMailWidgetProvider.class, "resolver", null);
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
