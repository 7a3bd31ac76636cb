package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import ie.calbenor.merrionfleet.activities.Landing;
import ie.calbenor.merrionfleet.activities.Main;

import java.lang.reflect.Field;
import java.time.Duration;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FleetServer;

/**
 * Runs the app against the stand-in server, started on a port of its own for each test class.
 * Activities are started as the phone starts them and closed after each test. Images are decoded
 * and drawn for real (native graphics), as the app's transformations read their pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) controller.close();
        }
    }

    /** Each test is a new process on the phone: the next AppCore becomes the instance again. */
    @After
    public void endProcess() throws ReflectiveOperationException {
        Field instance = AppCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // The phone destroys the activities that have finished.
        for (ActivityController<?> finished : controllers) {
            if (finished.get().isFinishing() && !finished.get().isDestroyed()) finished.close();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Rotates the phone: the activity is made anew from the state it saved, as the phone makes it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new AssertionError("not started here: " + activity);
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

    /** Opens the drawer with the home button and taps the row with that label. */
    protected static void openFromDrawer(Main main, String label) {
        tapRow(drawer(main), label);
        frames(main);
    }

    /** Opens My vehicle from the drawer and waits until it shows the vehicle with that registration. */
    protected static void openMyVehicle(Main main, String regNumber) {
        openFromDrawer(main, "My vehicle");
        waitUntil("my vehicle " + regNumber, () -> main.findViewById(R.id.reg_number) != null && regNumber.equals(text(main, R.id.reg_number)));
    }

    /** Opens the drawer with the home button, unless it shows: its list of features. */
    protected static ListView drawer(Main main) {
        if (main.findViewById(R.id.left_drawer).getVisibility() != View.VISIBLE) {
            shadowOf(main).clickMenuItem(android.R.id.home);
            frames(main);
        }
        return list(main.findViewById(R.id.left_drawer));
    }

    /** Draws the screen for half a second of frames, as the display does, so that animations run. */
    protected static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The first ListView shown under root, once it shows. */
    protected static ListView list(View root) {
        return waitFor("a list", () -> find(root, ListView.class));
    }

    /** Taps the row of the list that shows the given text, as a user taps it. */
    protected static void tapRow(ListView list, String label) {
        View row = waitFor("a row showing " + label, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                if (find(view, TextView.class, label) != null) {
                    list.performItemClick(view, i, list.getAdapter().getItemId(i));
                    return view;
                }
            }
            return null;
        });
        idle();
    }

    /** The texts that the rows of the list show, one line per row. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** The shown texts under root, joined with " | ". */
    protected static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /** The first shown view of that type under root (showing that text, when given). */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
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

    /** The newest record of that kind the stand-in server holds. */
    protected static JsonObject last(String kind) {
        List<JsonObject> records = server.records(kind);
        return records.get(records.size() - 1);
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
