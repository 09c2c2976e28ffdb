/*
 * Drives the whole app in a Robolectric phone from the command line: start() brings up the device,
 * the voicemail and license servers and the launcher screen, then feeds each action from the
 * vvm.actions property to act(), letting settle() run the phone in between. The screens deque is
 * the shared state: open() pushes each activity the app starts, settle() pops the ones that
 * finish, and act(), find() and show() work on its top. Views are located by resource name after
 * the window is laid out at 480 by 800 pixels, so only what would be visible on such a screen can
 * be tapped or printed.
 */
package com.evtetor.vvm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evtetor.vvm.stubs.Device;
import com.evtetor.vvm.stubs.LicenseServer;
import com.evtetor.vvm.stubs.VoicemailServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as a user does: the phone (with the server stand-ins) comes up, the launcher
 * opens the app, and the actions given in -Dvvm.actions are done on the screen one after the
 * other. Prints what the screen shows and writes its picture to target/screen.png. Run by the
 * README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

    /**
     * The cast fails when the test object is built unless Robolectric's application is a
     * VoiceMailApplication.
     */
    private final VoiceMailApplication app = (VoiceMailApplication) RuntimeEnvironment.getApplication();
    /**
     * Stack of the app's open activities with the one in front on top; settle() keeps it in step
     * with what the app starts and finishes.
     */
    private final Deque<Activity> screens = new ArrayDeque<Activity>();
    private Device device;
    private VoicemailServer server;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only for -Dvvm.log=true; Robolectric's log then goes to
        // standard output.
        if (Boolean.getBoolean("vvm.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // The same number string is passed to server.deposit in the deposit action.
        device = new Device(app, "003161234567");
        server = new VoicemailServer(device);
        // The relative path resolves against the working directory, so the run must start in the
        // directory that holds stubs/.
        server.load(new File("stubs/mailbox.txt"), TestPhone.AUDIO);
        // Port 18080 is also used by the "server:on" action to start it again.
        server.start(18080);
        LicenseServer license = new LicenseServer();
        license.start(18081);
        // The finally block stops both servers even when an action throws, so their ports are free
        // for the next run.
        try {
            device.setMobileData(true);
            device.insertSim("204081234567890", "20408");
            device.run(Duration.ofSeconds(3));
            // The launch intent carries the launcher activity's component, which activityClass()
            // turns into the class to open.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            open(launcher);
            settle();
            // Actions are separated by ';' and trimmed, and empty ones are skipped; with no
            // property, "".split(";") yields one empty string, so only the first screen is shown.
            String actions = System.getProperty("vvm.actions", "");
            for (String action : actions.split(";")) {
                if (!action.trim().isEmpty()) {
                    System.out.println("> " + action.trim());
                    act(action.trim());
                    settle();
                }
            }
            // Only the state after the last action is printed and drawn.
            show();
        } finally {
            server.stop();
            license.stop();
        }
    }

    private void open(Intent intent) {
        // The new activity goes on top of the stack, so the next action works on it.
        screens.push(TestPhone.open(activityClass(intent), intent));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wrapped in an unchecked exception so open() and its callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Lets the phone run and follows the screens that the app opens and closes. */
    private void settle() {
        // At most 20 rounds of 500 ms, 10 s of phone time; with i > 2 a run returns no earlier
        // than its fourth round, e.g. a single screen opened in round 0 with no change after
        // returns at i = 3, after 2 s.
        for (int i = 0; i < 20; i++) {
            device.run(Duration.ofMillis(500));
            Intent next;
            boolean changed = false;
            // Drains every activity start recorded since the last round; only this package's
            // screens are opened, others are just printed, as no other app runs here.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                    changed = true;
                } else {
                    System.out.println("(the app asks the system for: " + next.getAction() + " " + next.getData() + ")");
                }
            }
            // Only the top is checked, so a finishing screen under a live one stays on the stack
            // until the screens above it are popped.
            while (!screens.isEmpty() && (screens.peek().isFinishing() || screens.peek().isDestroyed())) {
                screens.pop();
                changed = true;
            }
            // A round with no opened or closed screen ends the wait, but only after the first
            // rounds have given the app time to start one.
            if (!changed && i > 2) {
                return;
            }
        }
    }

    /**
     * An action is "verb" or "verb:arg", split at the first colon, so arg may hold more colons:
     * "deposit:X:20" gives verb deposit and arg "X:20".
     */
    private void act(String action) throws Exception {
        Activity screen = screens.peek();
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        // Read before any branch because only the dialog verb uses it, and it may be a dialog that
        // is already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ("type".equals(verb)) {
            // "type:pin_edit=1234" types 1234 into the field pin_edit; the limit 2 keeps any
            // further '=' in the text, and an arg without '=' has no text part and fails.
            String[] idAndText = arg.split("=", 2);
            ((EditText) find(screen, idAndText[0])).setText(idAndText[1]);
        } else if ("click".equals(verb) && arg.contains("@")) {
            // "click:icon@2" taps the view named icon inside the third child of the view named
            // list; id() falls back to android's own ids when the app has no id of that name.
            AbsListView list = (AbsListView) find(screen, "list");
            int row = Integer.parseInt(arg.substring(arg.indexOf('@') + 1));
            // The row number counts child views of the list, that is visible rows, not adapter
            // positions.
            tap(find(list.getChildAt(row), id(arg.substring(0, arg.indexOf('@')))));
        } else if ("click".equals(verb)) {
            tap(find(screen, arg));
        } else if ("row".equals(verb)) {
            AbsListView list = (AbsListView) find(screen, "list");
            // With the list scrolled so that position 5 is first, "row:1" is adapter position 6 in
            // the item click below.
            int index = Integer.parseInt(arg);
            View row = list.getChildAt(index);
            if (row.hasOnClickListeners()) {
                tap(row);
            } else {
                // a row without a click listener of its own: the list gets the tap, as on the phone
                int position = list.getFirstVisiblePosition() + index;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        } else if ("menu".equals(verb)) {
            // The arg is a menu item's id name, resolved like any view name.
            TestPhone.chooseMenuItem(screen, id(arg));
        } else if ("tab".equals(verb)) {
            ((SherlockFragmentActivity) screen).getSupportActionBar().setSelectedNavigationItem(Integer.parseInt(arg));
        } else if ("dialog".equals(verb)) {
            // Does nothing when the latest dialog is not an AlertDialog, or when there is none.
            if (dialog instanceof AlertDialog) {
                // "negative" and "neutral" choose those buttons; any other word, "positive"
                // included, chooses the positive button.
                int button = "negative".equals(arg) ? AlertDialog.BUTTON_NEGATIVE
                        : "neutral".equals(arg) ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
                // "dialog:item 2" clicks list entry 2; substring(5) skips the five characters of
                // "item ".
                if (arg.startsWith("item ")) {
                    ((AlertDialog) dialog).getListView().performItemClick(null, Integer.parseInt(arg.substring(5)), 0);
                } else {
                    ((AlertDialog) dialog).getButton(button).performClick();
                }
            }
        } else if ("notification".equals(verb)) {
            // the user taps the notification with that id in the notification shade
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the one the app posted the notification under, as show() prints it.
            int id = Integer.parseInt(arg);
            Notification notification = shadowOf(nm).getNotification(id);
            // A notification with FLAG_AUTO_CANCEL is removed before its intent is sent, as
            // tapping it in the shade does.
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                nm.cancel(id);
            }
            // Any activity this starts is picked up by the settle() that follows the action.
            notification.contentIntent.send();
        } else if ("back".equals(verb)) {
            // A screen that finishes on back is popped by the following settle().
            screen.onBackPressed();
        } else if ("wait".equals(verb)) {
            // "wait:30" runs 30 seconds of phone time on top of the settle() after every action.
            device.run(Duration.ofSeconds(Long.parseLong(arg)));
        } else if ("server".equals(verb)) {
            // "server:off" stops the voicemail server; any other arg starts it again on the same
            // port.
            if ("off".equals(arg)) {
                server.stop();
            } else {
                server.start(18080);
            }
        } else if ("deposit".equals(verb)) {
            String[] f = arg.split(":");
            // The deposit gets the current wall clock time and the number after the second colon
            // as an int.
            server.deposit("003161234567", f[0], System.currentTimeMillis(), Integer.parseInt(f[1]), TestPhone.AUDIO);
        } else {
            // An unknown verb ends the whole run; the finally block in start() still stops the
            // servers.
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** The view with that id on the screen (in an open dialog first); views off the screen aren't found. */
    private View find(Activity screen, String name) {
        // A showing dialog is searched first, so a view id it shares with the screen below
        // resolves to the dialog's view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), id(name)) : null;
        if (view == null) {
            // Laid out before the search because onScreen() needs sizes; views below the 800 pixel
            // height have no visible rect and are not found.
            layOut(screen.getWindow().getDecorView(), 480, 800);
            view = find(screen.getWindow().getDecorView(), id(name));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return view;
    }

    /**
     * Depth-first in child order, returning the first match; a view that is not on screen is
     * skipped with its whole subtree.
     */
    private static View find(View view, int id) {
        if (!onScreen(view)) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean onScreen(View view) {
        // A GONE or INVISIBLE view, or one whose rect is clipped away entirely, counts as off
        // screen.
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    /** A tap: a disabled view takes none, as on the phone. */
    private static void tap(View view) {
        // A disabled view gets no click, and the run goes on after the printed note.
        if (view.isEnabled()) {
            view.performClick();
        } else {
            System.out.println("(disabled: the tap does nothing)");
        }
    }

    private int id(String name) {
        // The app's own ids win; "list" falls back to android's id of that name only when the app
        // has none.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /**
     * Prints the top screen, a showing dialog and the active notifications, then draws the screen
     * and dialog into a picture.
     */
    private void show() throws Exception {
        Activity screen = screens.peek();
        System.out.println("=== Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        View root = screen.getWindow().getDecorView();
        layOut(root, 480, 800);
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog");
            // 420 by 400 is the size the dialog is drawn at over the screen below.
            layOut(dialog.getWindow().getDecorView(), 420, 400);
            print(dialog.getWindow().getDecorView(), "  ");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("=== Notification " + n.getId() + ": " + n.getNotification().tickerText);
        }
        // The white fill stands behind any transparent part of the window.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // 0x80000000 is black at half alpha, dimming the screen behind the dialog.
            canvas.drawColor(0x80000000);
            canvas.save();
            // The offset centres the 420 by 400 dialog on the 480 by 800 screen: (480 - 420) / 2 =
            // 30 and (800 - 400) / 2 = 200.
            canvas.translate(30, 200);
            dialog.getWindow().getDecorView().draw(canvas);
            canvas.restore();
        }
        // Relative to the working directory; the target directory must exist, and each run
        // overwrites the picture.
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("=== Picture: " + png.getAbsolutePath());
    }

    private static void layOut(View view, int width, int height) {
        // The width is exact, the height only a ceiling, so a window shorter than the limit keeps
        // its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void print(View view, String indent) {
        // Off-screen views are left out together with their children.
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field shows its text or its hint in parentheses, and is printed even when empty; a
            // disabled clickable text with text OK prints as "button: OK [disabled]".
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (shown.length() > 0 || view instanceof EditText) {
                System.out.println(indent + kind + ": " + shown
                        + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : "")
                        + (view.isEnabled() ? "" : " [disabled]"));
            }
        } else if (view.getContentDescription() != null) {
            // Views other than text are printed only when they have a content description.
            System.out.println(indent + "image: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Rows of a list get an extra "| " so they stand apart from the rest of the
                // screen.
                print(group.getChildAt(i), view instanceof AbsListView ? indent + "| " : indent);
            }
        }
    }
}
