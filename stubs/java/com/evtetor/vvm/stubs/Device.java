/*
 * Stand-in for the phone around the app, under Robolectric (the app's host): a SIM with its
 * subscriber and operator, a mobile network, the operator's SMS arriving as data SMS on the app's
 * port, and the system starting the services that the app asks for. It is the SmsGateway of the
 * VoicemailServer stand-in.
 */
package com.evtetor.vvm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

public class Device implements VoicemailServer.SmsGateway {

    /** The port that the app's SmsReceiver listens on (sms_originating_port). */
    public static final int SMS_PORT = 5499;
    /** The number that the operator's SMS come from. */
    public static final String OPERATOR_NUMBER = "1233";

    private final Application app;
    private final String msisdn;
    private final ConcurrentLinkedQueue<String> inbox = new ConcurrentLinkedQueue<String>();
    private final List<String> delivered = new ArrayList<String>();
    private final List<Intent> servicesRun = new ArrayList<Intent>();
    /** The phone's address book. */
    public final Contacts contacts;

    /**
     * @param msisdn the number of this phone, as the server knows it
     */
    public Device(Application app, String msisdn) {
        this.app = app;
        this.msisdn = msisdn;
        setFreeStorage(2000);
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        installMailApp("org.example.mail", "Mail");
        installMailApp("org.example.webmail", "Webmail");
        // the phone's audio player: it plays any sound it is given, for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Another app on the phone that writes mail (it takes SENDTO mailto: and SEND). */
    private void installMailApp(String packageName, String label) {
        android.content.pm.ApplicationInfo application = new android.content.pm.ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo compose = new ResolveInfo();
        compose.activityInfo = new android.content.pm.ActivityInfo();
        compose.activityInfo.packageName = packageName;
        compose.activityInfo.name = packageName + ".Compose";
        compose.activityInfo.applicationInfo = application;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)), compose);
    }

    /** The room left on the phone's data partition. */
    public void setFreeStorage(int megabytes) {
        int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
    }

    /** Puts in a SIM of the given operator (MCC and MNC) and registers it in the network. */
    public void insertSim(String subscriberId, String operator) {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSubscriberId(subscriberId);
        telephony.setSimOperator(operator);
        telephony.setNetworkOperator(operator);
        telephony.setDeviceId("356938035643809");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        telephony.setServiceState(state);
    }

    public void setRoaming(boolean roaming) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
    }

    /** Mobile data connected or not; WiFi stays off. Tells the system's receivers. */
    public void setMobileData(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        NetworkInfo hipri = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE_HIPRI, 0, connected, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, hipri);
        shadowOf(cm).setActiveNetworkInfo(connected ? mobile : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @Override
    public void send(String to, String text) {
        if (msisdn.equals(to)) {
            inbox.add(text);
        }
    }

    /** The texts of the operator SMS handed to the app so far. */
    public List<String> deliveredSms() {
        return new ArrayList<String>(delivered);
    }

    /** The intents of the services that the phone ran for the app so far. */
    public List<Intent> servicesRun() {
        return new ArrayList<Intent>(servicesRun);
    }

    /**
     * Lets the phone run for a while of simulated time: the main looper runs its due work, SMS
     * that arrived are delivered and services that were started run to their end.
     */
    public void run(Duration time) {
        long steps = Math.max(1, time.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            step();
        }
    }

    /**
     * Runs the phone until the condition holds or the simulated time is used up; then, on a slow
     * machine, waits up to ten more real seconds for the work in flight, with the clock held.
     */
    public boolean runUntil(BooleanSupplier condition, Duration limit) {
        long steps = Math.max(1, limit.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step(0);
        }
        return condition.getAsBoolean();
    }

    private void step() {
        step(100);
    }

    private void step(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        String sms;
        while ((sms = inbox.poll()) != null) {
            deliver(sms);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
        }
        try {
            // lets the app's background threads and the servers go on
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delivers an SMS as the phone does with a data SMS on the app's port: an ordered broadcast to
     * each receiver whose filter takes it (the package manager resolves the port).
     */
    public void deliver(String text) {
        delivered.add(text);
        Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED",
                Uri.parse("sms://localhost:" + SMS_PORT));
        intent.putExtra("pdus", new Object[] { pdu(OPERATOR_NUMBER, text) });
        intent.putExtra("format", "3gpp");
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Intent explicit = new Intent(intent).setComponent(
                    new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            app.sendOrderedBroadcast(explicit, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        servicesRun.add(intent);
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create()
                    .startCommand(0, 1);
            Service service = controller.get();
            long end = System.currentTimeMillis() + 60000;
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            ShadowLooper.idleMainLooper();
            controller.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(0, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * A GSM SMS-DELIVER PDU carrying the text in UCS-2, with a user data header that addresses the
     * given application port (3GPP TS 23.040).
     */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x44); // SMS-DELIVER, no more messages, user data header present
        out.write(from.length());
        out.write(0x81); // unknown type of number, ISDN numbering
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | low);
        }
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS-2
        byte[] stamp = { 0x62, 0x21, 0x61, 0x41, 0x00, 0x00, 0x00 }; // 2026-12-16 14:00:00 UTC
        out.write(stamp, 0, stamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] header = { 0x06, 0x05, 0x04, (byte) (SMS_PORT >> 8), (byte) SMS_PORT, (byte) (SMS_PORT >> 8),
                (byte) SMS_PORT };
        out.write(header.length + body.length);
        out.write(header, 0, header.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
