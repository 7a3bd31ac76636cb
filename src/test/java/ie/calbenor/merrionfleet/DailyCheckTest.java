/*
 * Robolectric tests of the daily vehicle check. Each test opens the check from the home screen,
 * answers toggle and text questions found by their titles, submits, and checks what the server
 * recorded. The tests cover how a refusal keeps the answers and how a failure after a rotation
 * shows an error instead of crashing. openCheck verifies the vehicle header and waits for all five
 * questions. answers reduces a recorded request to id=value pairs in the order they were sent.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ie.calbenor.merrionfleet.activities.Main;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.FleetServer;

public class DailyCheckTest extends FleetTestCase {

    @Test
    public void dailyCheckSendsEveryAnswerAndReturnsHome() {
        Main main = logIn();
        View screen = openCheck(main);
        // Toggles start unchecked, so one click makes the tyres answer true.
        click(question(main, "Are the tyres in good condition?", ToggleButton.class));
        ToggleButton lights = question(main, "Are all lights working?", ToggleButton.class);
        click(lights);
        // A second click returns lights to false, so the value sent reflects the final state, not
        // the number of clicks.
        click(lights);
        question(main, "Fuel level (e.g. 3/4)", EditText.class).setText("3/4");
        click(screen.findViewById(R.id.accept));
        press(dialog("Success"), DialogInterface.BUTTON_POSITIVE);
        JsonObject sent = last("daily_check");
        assertEquals("151-D-12345 1001", sent.get("reg_number").getAsString() + " " + sent.get("driver_id").getAsString());
        // Every question is sent, answered or not: 33 is false from its untouched toggle, and 35
        // has an empty value.
        assertEquals("[31=true, 32=false, 33=false, 34=3/4, 35=]", answers(sent));
        waitFor("the home screen", () -> main.findViewById(R.id.fast_access_container));
        // The questions list is gone once the home screen is back.
        assertNull(main.findViewById(R.id.question_list_view));
    }

    @Test
    public void refusalShowsTheServerMessageAndKeepsTheAnswers() {
        Main main = logIn();
        View screen = openCheck(main);
        click(question(main, "Are all lights working?", ToggleButton.class));
        question(main, "Any other remarks?", EditText.class).setText("Scratch on the door");
        // The driver record on the server is edited live, and emptying its vehicles makes the
        // server refuse the check.
        JsonObject driver = server.driver("1001");
        JsonArray vehicles = driver.getAsJsonArray("vehicles");
        driver.add("vehicles", new JsonArray()); // the fleet office takes the cars off the driver
        click(screen.findViewById(R.id.accept));
        AlertDialog refusal = dialog("Error");
        // The error dialog shows the server's own message.
        assertEquals("Unknown vehicle 151-D-12345.", message(refusal));
        press(refusal, DialogInterface.BUTTON_POSITIVE);
        // The answers are still on screen after the refusal.
        assertTrue(question(main, "Are all lights working?", ToggleButton.class).isChecked());
        assertFalse(question(main, "Are the tyres in good condition?", ToggleButton.class).isChecked());
        assertEquals("Scratch on the door", question(main, "Any other remarks?", EditText.class).getText().toString());
        // Restoring the vehicles lets the same screen submit again, with the kept answers.
        driver.add("vehicles", vehicles);
        click(screen.findViewById(R.id.accept));
        dialog("Success");
        assertEquals("[31=false, 32=true, 33=false, 34=, 35=Scratch on the door]", answers(last("daily_check")));
    }

    @Test
    public void questionsThatFailAfterARotationShowTheErrorWithoutACrash() {
        Main main = logIn();
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Daily check");
        int port = server.port();
        Main turned;
        try {
            synchronized (server) { // the server fails once the phone has turned
                click(main.findViewById(R.id.fragment_container).findViewById(R.id.accept));
                turned = recreate(main);
                server.stop();
            }
            // The error must appear on the recreated activity.
            assertEquals(turned.getString(R.string.connection_error), message(dialog("Error")));
        } finally {
            server = FleetServer.start(port);
        }
    }

    private View openCheck(Main main) {
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Daily check");
        View container = main.findViewById(R.id.fragment_container);
        assertEquals("Volkswagen Passat 151-D-12345", ((TextView) container.findViewById(R.id.text_info_1)).getText() + " "
                + ((TextView) container.findViewById(R.id.text_info_2)).getText());
        // Accepting the vehicle header opens the questions.
        click(container.findViewById(R.id.accept));
        ListView questions = waitFor("the questions", () -> {
            frames(main);
            ListView list = (ListView) main.findViewById(R.id.question_list_view);
            // Waits for exactly five rows, the number the answer lists in these tests expect.
            return list != null && list.getCount() == 5 ? list : null;
        });
        // The list's parent is the screen that also holds the accept button.
        return (View) questions.getParent();
    }

    /** The input (toggle or text field) of the question row with that title, scrolled into view as a user scrolls. */
    private static <T extends View> T question(Main main, String title, Class<T> type) {
        ListView list = (ListView) main.findViewById(R.id.question_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            // Selecting a row scrolls it into view, and frames lays it out. A ListView only has
            // child views for visible rows.
            list.setSelection(i);
            frames(main);
            // Turns the adapter position into an index among the visible children.
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (title.equals(((TextView) row.findViewById(R.id.question_title)).getText().toString())) return find(row, type);
        }
        throw new AssertionError("no question " + title);
    }

    private static void click(View view) {
        view.performClick();
        // idle() runs the work the click posts before the next step reads the screen.
        idle();
    }

    private static String answers(JsonObject sent) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : sent.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            // A question with no value appears as null, which keeps it distinct from an empty
            // string.
            out.add(q.get("id").getAsString() + "=" + (q.has("value") ? q.get("value").getAsString() : null));
        }
        return out.toString();
    }
}
