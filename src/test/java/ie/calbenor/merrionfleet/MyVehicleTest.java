/*
 * Covers three screens. My vehicle is checked for its fields, its photo pager and mileage edits,
 * accepted and refused. The ex-lease catalog is checked for opening a vehicle and sending
 * interest, and both screens are checked again across a rotation. Two tests hold the server's
 * monitor with synchronized (server), so the replies to requests made inside the block wait until
 * it ends. This lets a test tap or rotate while a request is still pending. Tests that stop the
 * server restart it on the same port, because the app's base URLs point there for the whole class.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;

import ie.calbenor.merrionfleet.activities.Main;
import ie.calbenor.merrionfleet.models.Vehicle;

import java.util.List;

import org.junit.Test;

import standin.FleetServer;

public class MyVehicleTest extends FleetTestCase {

    @Test
    public void myVehicleShowsTheCurrentVehicleAndItsPhotosAndSendsTheMileage() {
        Main main = myVehicle();
        assertEquals("Volkswagen Passat", text(main, R.id.text_info_1));
        assertEquals("45210", text(main, R.id.mileage));
        assertEquals("Winter tyres fitted.", text(main, R.id.notes));
        assertEquals(View.VISIBLE, main.findViewById(R.id.galery_container).getVisibility());
        // Three pages: one per photo of the current vehicle.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        // editMileage returns the dialog that follows Ok, here the Success one, whose message
        // names the registration and the new mileage.
        assertEquals("The mileage of 151-D-12345 is now 46000.", message(editMileage(main, "46000", "Success")));
        assertEquals(46000, server.vehicle("151-D-12345").get("Mileage").getAsInt());
    }

    @Test
    public void aRefusedMileageShowsTheServersMessage() {
        Main main = myVehicle();
        // The mileage is read before the edit so the refusal can be shown to leave it unchanged.
        int mileage = server.vehicle("151-D-12345").get("Mileage").getAsInt();
        // The error message comes from the server and quotes the refused value back.
        assertEquals("The mileage must be a whole number, not \"12345678\".", message(editMileage(main, "12345678", "Error")));
        assertEquals(mileage, server.vehicle("151-D-12345").get("Mileage").getAsInt());
    }

    @Test
    public void exLeaseCatalogOpensTheVehicleWhoseInterestTheServerRecords() {
        Main main = logIn();
        openFromDrawer(main, "Ex-lease vehicles");
        // The grid is built inside fragment_container once the catalog fragment shows, so it is
        // waited for, not looked up once.
        StaggeredGridView grid = waitFor("the catalog", () -> find(main.findViewById(R.id.fragment_container), StaggeredGridView.class));
        // Three cards arrive when the server's catalog reply has been applied to the adapter.
        waitUntil("the cards", () -> grid.getAdapter().getCount() == 3);
        frames(main);
        assertEquals("Ford Focus | Audi A4 | Nissan Qashqai", texts(grid));

        ((View) find(grid, TextView.class, "Audi A4").getParent()).performClick();
        // The tapped card's parent view is the clickable card, and frames lets the screen change
        // run its animation.
        frames(main);
        waitUntil("the vehicle", () -> main.findViewById(R.id.reg_number) != null && "141-D-22222".equals(text(main, R.id.reg_number)));
        // A catalog vehicle opens with the mileage edit hidden.
        assertEquals(View.GONE, main.findViewById(R.id.editMileage).getVisibility());
        click(main, R.id.interested_button);
        AlertDialog success = dialog("Success");
        assertEquals("Thank you, Aoife. Your interest in the Audi A4 (141-D-22222) has been sent to the fleet office, which will contact you.",
                message(success));
        List<JsonObject> interest = server.records("interest");
        // Exactly one interest record proves a single tap sends one request.
        assertEquals(1, interest.size());
        assertEquals("1001", interest.get(0).get("driver_id").getAsString());
        assertEquals("141-D-22222", interest.get(0).get("reg_number").getAsString());
        press(success, DialogInterface.BUTTON_POSITIVE);
        frames(main);
        // Ok on Success returns to the home screen.
        assertNotNull(main.findViewById(R.id.fast_access_container));
    }

    @Test
    public void myVehicleShowsTheVehicleAndItsPhotosAgainAfterARotation() {
        // The activity is recreated from its saved state after My vehicle has shown, as on a
        // rotation.
        Main main = recreate(myVehicle());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The new activity reloads, so the pager's adapter may still be null at first; the test
        // waits until it holds three photos.
        waitUntil("the vehicle and its 3 photos again", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals("151-D-12345 Volkswagen Passat", text(main, R.id.reg_number) + " " + text(main, R.id.text_info_1));
    }

    @Test
    public void catalogKeepsASecurePhotoAddressAndTheInterestButtonWaitsForTheVehicleAndSurvivesARotation() {
        String secure = "https://127.0.0.1/photos/car4.png";
        // The https address is set on the server's record before login, so the catalog receives
        // it.
        server.vehicle("141-D-22222").addProperty("photo_url", secure);
        Main main = logIn();
        openFromDrawer(main, "Ex-lease vehicles");
        StaggeredGridView grid = waitFor("the catalog", () -> find(main.findViewById(R.id.fragment_container), StaggeredGridView.class));
        waitUntil("the cards", () -> grid.getAdapter().getCount() == 3);
        frames(main);
        // Item 1 is the Audi A4, second in the grid's order, and its photo_url must come through
        // unchanged.
        assertEquals(secure, ((Vehicle) grid.getAdapter().getItem(1)).photo_url);

        // The interest count is taken now, so the assertion below measures only this test's taps.
        int sent = server.records("interest").size();
        // Inside the block the vehicle has not loaded yet, so the interest tap happens while its
        // details are still pending.
        synchronized (server) { // the server answers once the driver has tapped
            ((View) find(grid, TextView.class, "Audi A4").getParent()).performClick();
            frames(main);
            click(main, R.id.interested_button);
        }
        waitUntil("the vehicle", () -> "141-D-22222".equals(text(main, R.id.reg_number)));
        // A tap made before the vehicle loaded must send no interest record.
        assertEquals(sent, server.records("interest").size());
        Main turned = recreate(main);
        waitUntil("the vehicle again", () -> "141-D-22222".equals(text(turned, R.id.reg_number)));
        // After the rotation the catalog vehicle still hides the mileage edit and shows the
        // interest button.
        assertEquals(View.GONE, turned.findViewById(R.id.editMileage).getVisibility());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.interested_button).getVisibility());
    }

    @Test
    public void aCatalogThatFailsAfterARotationShowsTheErrorWithoutACrash() {
        Main main = logIn();
        int port = server.port();
        Main turned;
        try {
            // The catalog request is made, the activity is recreated and the server is stopped,
            // all before any reply, so the failure reaches only the recreated activity.
            synchronized (server) { // the server fails once the phone has turned
                openFromDrawer(main, "Ex-lease vehicles");
                turned = recreate(main);
                server.stop();
            }
            // The error must show on the recreated activity, with the string read from it.
            assertEquals(turned.getString(R.string.connection_error), message(dialog("Error")));
        } finally {
            server = FleetServer.start(port);
        }
    }

    /** Logs in and opens My vehicle, once it shows the current vehicle. */
    private Main myVehicle() {
        Main main = logIn();
        openMyVehicle(main, "151-D-12345");
        return main;
    }

    /** Taps Edit, types the mileage, taps Ok: the dialog with that title that follows. */
    private static AlertDialog editMileage(Main main, String mileage, String title) {
        click(main, R.id.editMileage);
        AlertDialog edit = dialog("Edit Mileage");
        EditText input = find(edit.getWindow().getDecorView(), EditText.class);
        // The edit dialog opens filled with the mileage the screen shows.
        assertEquals(text(main, R.id.mileage), input.getText().toString());
        input.setText(mileage);
        press(edit, DialogInterface.BUTTON_POSITIVE);
        return dialog(title);
    }
}
