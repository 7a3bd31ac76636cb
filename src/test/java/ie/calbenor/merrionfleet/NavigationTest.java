/*
 * Walks Main's navigation. It checks the drawer's rows and their order, the home rows, the Tools
 * rows, switching the current vehicle and the notifications list. Screens change inside
 * fragment_container within the same Main, so views are found through it after each tap. Rows that
 * start another activity are checked only by the class named in Main's next started intent; the
 * activity itself is not started, so Main keeps showing the same screen.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.etsy.android.grid.StaggeredGridView;

import ie.calbenor.merrionfleet.activities.Main;
import ie.calbenor.merrionfleet.activities.ReportIncidentInput;
import ie.calbenor.merrionfleet.activities.ReturnVehicle;

import java.util.Arrays;

import org.junit.Test;

public class NavigationTest extends FleetTestCase {

    @Test
    public void drawerOpensItsFeaturesAndHomeComesBack() {
        Main main = logIn();
        assertEquals(Arrays.asList("Home", "My vehicle", "My details", "Ex-lease vehicles", "News", "Tools", "Help", "My bookings"),
                rows(drawer(main)));
        // Two rounds show that My details and Home can be reopened after returning, not just
        // opened once.
        for (int round = 0; round < 2; round++) {
            openFromDrawer(main, "My details");
            // Tapping a drawer row must also close the drawer.
            assertNotEquals(View.VISIBLE, main.findViewById(R.id.left_drawer).getVisibility());
            waitUntil("my details", () -> "Byrne".equals(text(main, R.id.lastName)));
            openFromDrawer(main, "Home");
            assertEquals("Book service", rows(list(main.findViewById(R.id.fast_access_container))).get(0));
        }
    }

    @Test
    public void switchCarMakesTheChosenVehicleCurrent() {
        Main main = logIn();
        drawer(main);
        click(main, R.id.feature_switchcar);
        frames(main);
        // The switch-car list shows one row per stored vehicle, by model, in the same order as the
        // vehicle store.
        assertEquals(Arrays.asList("Volkswagen Passat", "Toyota Avensis"), rows(list(main.findViewById(R.id.fragment_container))));
        tapRow(list(main.findViewById(R.id.fragment_container)), "Toyota Avensis");
        assertEquals("142-D-67890", AppCore.getInstance().getCurrentVehicle().Reg_Number);
        // The choice is kept both on AppCore and in the preferences.
        assertEquals("142-D-67890", AppCore.getInstance().getSharedPreferences().getString(AppCore.CURRENT_VEHICLE, null));
        // Waiting for the home list shows that choosing a vehicle returns home.
        list(main.findViewById(R.id.fast_access_container));

        openMyVehicle(main, "142-D-67890");
    }

    @Test
    public void homeRowsOpenTheirScreens() {
        Main main = logIn();
        // fragment_container stays the same view while its fragments change, so it is found once
        // and reused.
        View screen = main.findViewById(R.id.fragment_container);
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Book service");
        // The categories come from the server, so the test waits until NCT is among the rows.
        waitUntil("the service categories", () -> rows(list(screen)).contains("NCT"));
        openFromDrawer(main, "Home");
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Daily check");
        // Daily check shows the current vehicle's model as soon as it opens, without waiting.
        assertEquals("Volkswagen Passat", text(main, R.id.text_info_1));
        openFromDrawer(main, "Home");
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Ex-lease vehicles");
        waitUntil("the catalog", () -> find(screen, StaggeredGridView.class).getAdapter().getCount() == 3);
        openFromDrawer(main, "Home");
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Report incident");
        // Report incident starts ReportIncidentInput instead of changing the fragment.
        assertEquals(ReportIncidentInput.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolRowsOpenTheirScreensOrActions() {
        Main main = logIn();
        View screen = main.findViewById(R.id.fragment_container);
        openFromDrawer(main, "Tools");
        tapRow(list(screen), "Help");
        waitUntil("help", () -> "01 555 0100".equals(text(main, R.id.phoneNumber)));
        openFromDrawer(main, "Tools");
        tapRow(list(screen), "Driving conditions");
        assertTrue(main.findViewById(R.id.driving_condition_tip) != null);
        openFromDrawer(main, "Tools");
        tapRow(list(screen), "BIK mileage");
        assertTrue(main.findViewById(R.id.total_mileage) != null);
        openFromDrawer(main, "Tools");
        tapRow(list(screen), "Return vehicle");
        // Return vehicle starts another activity, which is not followed, so the Tools list is
        // still shown for the next tap.
        assertEquals(ReturnVehicle.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapRow(list(screen), "Request fuel PIN");
        String shown = message(dialog("Success"));
        // The PIN is read from the first fuel_pin record the server stored.
        assertEquals("Your new fuel PIN is " + server.records("fuel_pin").get(0).get("pin").getAsString() + ".", shown);
    }

    @Test
    public void notificationsListTheServersNotifications() {
        Main main = logIn();
        openFromDrawer(main, "Tools");
        tapRow(list(main.findViewById(R.id.fragment_container)), "Notifications");
        // The rows are read once the list holds both notifications; each row joins a message and
        // its time with " | ".
        waitUntil("the notifications", () -> rows(list(main.findViewById(R.id.fragment_container))).size() == 2);
        assertEquals(Arrays.asList("The office is closed on Monday 4 May (bank holiday). | 2015/04/28 12:30:00",
                "Your NCT is due next month. Book it from the app. | 2015/04/01 09:00:00"), rows(list(main.findViewById(R.id.fragment_container))));
    }
}
