package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ie.calbenor.merrionfleet.activities.Landing;
import ie.calbenor.merrionfleet.activities.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FleetServer;

/**
 * Runs the app against the stand-in server, started on a port of its own for each test class.
 * Activities are started as the phone starts them and closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetTestCase {
    protected static final String EMAIL = "aoife.byrne@example.ie";
    protected static final String PASSWORD = "fleet123";

    protected static FleetServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = FleetServer.start(0);
        for (String api : new String[]{"rest", "weather", "twitter"}) {
            System.setProperty("merrionfleet." + api + "_url", server.baseUrl());
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) controller.close();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one started last, as the phone would. */
    protected Activity follow(Activity from) {
        Intent next = waitFor("an activity started by " + from.getClass().getSimpleName(), () -> shadowOf(from).getNextStartedActivity());
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the login form and opens Main as the login starts it. */
    protected Main logIn() {
        Landing landing = start(Landing.class, null);
        type(landing, R.id.emailInput, EMAIL);
        type(landing, R.id.passwordInput, PASSWORD);
        click(landing, R.id.loginButton);
        return (Main) follow(landing);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: callbacks arrive there from other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> condition.getAsBoolean() ? true : null);
    }

    protected static <T> T waitFor(String what, java.util.function.Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            T result = value.get();
            if (result != null) return result;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog on screen once it shows the given title (e.g. "Success"), past any loading dialog. */
    protected static AlertDialog dialog(String title) {
        return waitFor("a dialog titled " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
        });
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void assertError(String expected, View field) {
        CharSequence error = ((TextView) field).getError();
        assertEquals(expected, error == null ? null : error.toString());
    }
}
