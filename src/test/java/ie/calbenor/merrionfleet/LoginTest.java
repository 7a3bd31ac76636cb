/*
 * Runs login and logout end to end against the server that FleetTestCase starts for the class. A
 * good login fills the user and vehicle stores and opens Main. Refused logins leave the user store
 * empty and start nothing. Exit empties both stores and both preferences, so that a second driver
 * can log in and see only their own vehicle and details. Each test builds its own AppCore, since
 * the base class clears the instance after every test.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import ie.calbenor.merrionfleet.activities.Landing;
import ie.calbenor.merrionfleet.activities.Main;
import ie.calbenor.merrionfleet.models.Vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends FleetTestCase {

    @Test
    public void loginStoresTheUserAndVehiclesAndOpensHome() {
        // logIn fills Landing's form with EMAIL and PASSWORD, taps login and starts whatever
        // activity Landing started, cast to Main.
        Main main = logIn();
        assertEquals("1001", AppCore.getInstance().getCurrentUser().Driver_ID);
        assertEquals("1", AppCore.getInstance().getSharedPreferences().getString(AppCore.LAST_USER_LOGGED, null));
        // The comparison depends on order: queryForAll must return the Passat's registration
        // before the Avensis's.
        assertEquals(Arrays.asList("151-D-12345", "142-D-67890"), regNumbers());
        // list() waits until the home list shows, so the rows are read only after the fragment has
        // been built.
        ListView home = list(main.findViewById(R.id.fast_access_container));
        assertEquals(Arrays.asList("Book service", "Report incident", "Daily check", "Ex-lease vehicles"), rows(home));
    }

    @Test
    public void refusedLoginsShowWhy() {
        Landing landing = start(Landing.class, null);
        // Both fields are left empty, so the form must refuse the login by itself.
        click(landing, R.id.loginButton);
        assertError("This field can't be empty", landing.findViewById(R.id.emailInput));
        assertError("This field can't be empty", landing.findViewById(R.id.passwordInput));
        // No dialog of any kind, not even a loading one, may appear when the fields are empty: the
        // refusal happens before any request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(landing, R.id.emailInput, EMAIL);
        type(landing, R.id.passwordInput, "wrong");
        click(landing, R.id.loginButton);
        // dialog() waits past any loading dialog until one titled Error shows.
        assertEquals("Incorrect email or password.", message(dialog("Error")));
        assertNull(shadowOf(landing).getNextStartedActivity());
        // The refused login must not leave a user row behind.
        assertEquals(0, AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao().countOf());
    }

    @Test
    public void exitClearsTheStoreAndAnotherDriverLogsIn() {
        Main main = logIn();
        // My vehicle is opened before the exit, so the exit runs after the app has shown a
        // vehicle.
        openMyVehicle(main, "151-D-12345");
        drawer(main);
        click(main, R.id.exit);
        // Exit starts Landing and finishes Main; follow starts the started intent as the phone
        // would.
        Landing landing = (Landing) follow(main);
        assertTrue(main.isFinishing());
        assertEquals(0, AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao().countOf());
        assertEquals(0, AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao().countOf());
        assertFalse(AppCore.getInstance().getSharedPreferences().contains(AppCore.LAST_USER_LOGGED));
        assertFalse(AppCore.getInstance().getSharedPreferences().contains(AppCore.CURRENT_VEHICLE));

        type(landing, R.id.emailInput, "niamh.kelly@example.ie");
        type(landing, R.id.passwordInput, "fleet456");
        click(landing, R.id.loginButton);
        Main again = (Main) follow(landing);
        // 171-G-97531 shows only if the first driver's vehicles were replaced rather than kept
        // alongside the new ones.
        openMyVehicle(again, "171-G-97531");
        openFromDrawer(again, "My details");
        waitUntil("my details", () -> "Niamh".equals(text(again, R.id.firstName)));
    }

    /**
     * Reads the registration of every stored vehicle, in the order queryForAll gives.
     */
    private static List<String> regNumbers() {
        List<String> regs = new ArrayList<>();
        for (Vehicle v : AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao().queryForAll()) regs.add(v.Reg_Number);
        return regs;
    }
}
