package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import ie.calbenor.merrionfleet.activities.Main;

import org.junit.Test;

public class LoginTest extends FleetTestCase {

    @Test
    public void loginStoresTheUserAndVehiclesAndOpensHome() {
        Main main = logIn();
        assertEquals("1001", AppCore.getInstance().getUser_2().Driver_ID);
        assertEquals(2, AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao().countOf());
        ListView fastAccess = waitFor("the home screen", () -> (ListView) main.findViewById(R.id.fast_access_container).findViewById(R.id.list_container));
        assertEquals(4, fastAccess.getAdapter().getCount());
    }
}
