/*
 * Drives the My details screen. It checks the driver's fields loaded from the server, edits the
 * phone and the address through their dialogs, and reads the saved values back from the server's
 * driver record. It also checks that a load failure shows the connection error and returns home.
 * The failure test stops the class's shared server and restarts it on the same port in a finally
 * block. This matters because FleetTestCase set the app's base URLs to that port only once for the
 * class, and later tests still use them.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonObject;

import ie.calbenor.merrionfleet.activities.Main;

import org.junit.Test;

import standin.FleetServer;

public class MyDetailsTest extends FleetTestCase {

    @Test
    public void myDetailsShowsTheDriverAndSendsPhoneAndAddress() {
        Main main = logIn();
        myDetails(main);
        assertEquals("Aoife | Byrne | 087 123 4567 | aoife.byrne@example.ie | 12 Leeson Park, Dublin 6",
                text(main, R.id.firstName) + " | " + text(main, R.id.lastName) + " | " + text(main, R.id.phoneNumber) + " | "
                        + text(main, R.id.emailAddress) + " | " + text(main, R.id.address));

        // Each edit ends back on the home screen, so My details is opened again before the new
        // phone is read.
        edit(main, R.id.editPhone, "Edit your phone", "087 999 0000");
        myDetails(main);
        assertEquals("087 999 0000", text(main, R.id.phoneNumber));
        edit(main, R.id.editAddress, "Edit your address", "3 Quay Road, Howth");
        // The address is checked on the server only, since the screen has not been reopened after
        // the second edit.
        JsonObject driver = server.driver("1001");
        assertEquals("087 999 0000", driver.get("Phone_Number").getAsString());
        assertEquals("3 Quay Road, Howth", driver.get("Address").getAsString());
    }

    @Test
    public void aLoadErrorShowsTheConnectionErrorAndLeavesTheScreen() {
        Main main = logIn();
        // The port is kept so the restarted server answers at the URLs the app already holds.
        int port = server.port();
        // With the server down, the details request fails instead of loading.
        server.stop();
        try {
            openFromDrawer(main, "My details");
            AlertDialog error = dialog("Error");
            assertEquals(main.getString(R.string.connection_error), message(error));
            press(error, DialogInterface.BUTTON_POSITIVE);
            frames(main);
            // After Ok on the error, the details fields must be gone and the home list shown.
            assertNull(main.findViewById(R.id.firstName));
            assertNotNull(main.findViewById(R.id.fast_access_container));
        } finally {
            server = FleetServer.start(port);
        }
    }

    /**
     * The driver loads asynchronously, so the screen counts as shown only once firstName holds
     * some text.
     */
    private static void myDetails(Main main) {
        openFromDrawer(main, "My details");
        waitUntil("the driver", () -> main.findViewById(R.id.firstName) != null && text(main, R.id.firstName).length() > 0);
    }

    /** Taps the edit icon, types the value and saves: the server's success message returns home. */
    private static void edit(Main main, int icon, String title, String value) {
        // The icon opens a dialog titled with the given title; its only EditText is filled, and Ok
        // sends the value.
        click(main, icon);
        AlertDialog edit = dialog(title);
        find(edit.getWindow().getDecorView(), EditText.class).setText(value);
        press(edit, DialogInterface.BUTTON_POSITIVE);
        AlertDialog success = dialog("Success");
        assertEquals("Your details have been updated.", message(success));
        press(success, DialogInterface.BUTTON_POSITIVE);
        frames(main);
        assertNotNull(main.findViewById(R.id.fast_access_container));
    }
}
