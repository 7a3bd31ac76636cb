package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;

import ie.calbenor.merrionfleet.activities.Main;

import java.util.Arrays;

import org.junit.Test;

public class DrawerTest extends FleetTestCase {

    @Test
    public void drawerListsTheMenuFeaturesAndOpensThem() {
        Main main = logIn();
        assertEquals(Arrays.asList("Home", "My vehicle", "My details", "Ex-lease vehicles", "News", "Tools", "Help", "My bookings"),
                rows(drawer(main)));
        openFromDrawer(main, "Tools");
        assertEquals(Arrays.asList("Help", "Driving conditions", "BIK mileage", "Return vehicle", "Request fuel PIN", "Notifications"),
                rows(list(main.findViewById(R.id.fragment_container))));
    }
}
