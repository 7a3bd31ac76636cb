/*
 * Drives the register form that Landing opens from its login form. register() fills every field,
 * with fixed names and phone and the given email and passwords, then sends it. What follows
 * depends on the address: a fleet driver gets Main at once, a new address waits for approval and
 * is sent back to the login form, and the already-registered EMAIL is refused with the form kept.
 * Incomplete or mismatched forms must show field errors and create no server user.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ie.calbenor.merrionfleet.activities.Landing;
import ie.calbenor.merrionfleet.activities.Main;

import org.junit.Test;

public class RegisterTest extends FleetTestCase {

    @Test
    public void aFleetDriverRegistersAndMainOpens() {
        // This address registers as driver 1002, is active on the server, and is stored in the
        // local runtime table, so Main opens straight away.
        Landing landing = register("ciaran.walsh@example.ie", "secret1", "secret1");
        Main main = (Main) follow(landing);
        assertEquals("1002", AppCore.getInstance().getCurrentUser().Driver_ID);
        assertEquals(1, server.user("ciaran.walsh@example.ie").get("is_active").getAsInt());
        assertNotNull(AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao().queryForId(AppCore.getInstance().getCurrentUser().id));
        // The new driver's vehicle is then shown under My vehicle.
        openMyVehicle(main, "161-D-24680");
    }

    @Test
    public void anInactiveAccountReturnsToTheLoginForm() {
        // This address stays inactive (is_active 0), so the reply is an approval notice, not Main.
        Landing landing = register("new.driver@example.ie", "secret1", "secret1");
        AlertDialog registered = dialog("Registered!");
        assertTrue(message(registered).contains("awaiting approval"));
        press(registered, DialogInterface.BUTTON_POSITIVE);
        // The login form is back: the login button is present and the repeat-password field is
        // gone.
        assertNotNull(landing.findViewById(R.id.loginButton));
        assertNull(landing.findViewById(R.id.repeatPasswordInput));
        assertEquals(0, server.user("new.driver@example.ie").get("is_active").getAsInt());
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    @Test
    public void aTakenEmailKeepsTheForm() {
        Landing landing = register(EMAIL, "secret1", "secret1");
        // The form keeps what was typed, so the user can correct it without starting again.
        assertEquals("An account with the email " + EMAIL + " already exists.", message(dialog("Sorry but...")));
        assertEquals(EMAIL, text(landing, R.id.emailInput));
        assertEquals("Ann", text(landing, R.id.nameInput));
    }

    @Test
    public void incompleteFormsAreNotSent() {
        Landing landing = start(Landing.class, null);
        // The first click switches to the register form, as in register(), and the second sends it
        // empty.
        click(landing, R.id.registerButton);
        click(landing, R.id.registerButton);
        for (int field : new int[]{R.id.nameInput, R.id.lastNameInput, R.id.emailInput, R.id.phoneInput, R.id.passwordInput}) {
            assertError("This field can't be empty", landing.findViewById(field));
        }
        landing = register("someone@example.ie", "secret1", "secret2");
        // A mismatch is shown on both password fields, and nothing reaches the server.
        assertError("The passwords don't match", landing.findViewById(R.id.passwordInput));
        assertError("The passwords don't match", landing.findViewById(R.id.repeatPasswordInput));
        assertNull(server.user("someone@example.ie"));

        // Cancel returns to the login form.
        click(landing, R.id.cancelButton);
        assertNotNull(landing.findViewById(R.id.loginButton));
    }

    /** Opens the register form from the login form and sends it filled in. */
    private Landing register(String email, String password, String repeat) {
        Landing landing = start(Landing.class, null);
        click(landing, R.id.registerButton);
        type(landing, R.id.nameInput, "Ann");
        type(landing, R.id.lastNameInput, "Driver");
        type(landing, R.id.emailInput, email);
        type(landing, R.id.phoneInput, "085 000 0000");
        type(landing, R.id.passwordInput, password);
        type(landing, R.id.repeatPasswordInput, repeat);
        click(landing, R.id.registerButton);
        return landing;
    }
}
