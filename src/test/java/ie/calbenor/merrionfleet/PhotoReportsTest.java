/*
 * Drives the three-screen incident report (form, photos, submit) and the one-screen vehicle
 * return, with the test playing the camera app. installCameraApp makes the image-capture intent
 * resolve, and takePhoto/answerCamera take the app's capture intent, write a one-pixel JPEG to the
 * file it names and answer RESULT_OK. assertPictures then compares those exact bytes, in order,
 * with the pictures the server stored. Robolectric doesn't pass a finished screen's result back,
 * so returnResult does it. The recreate tests check that a pending camera request, the date picker
 * and the photos already taken survive the screen being made anew.
 */
package ie.calbenor.merrionfleet;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import ie.calbenor.merrionfleet.activities.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Report incident (J12) and return vehicle (J13), with photos from the camera app that the test plays. */
public class PhotoReportsTest extends FleetTestCase {
    /**
     * The error text expected on every required field left blank.
     */
    private static final String EMPTY = "This field can't be empty";

    @Before
    public void installCameraApp() {
        // Robolectric's package manager resolves no intent by default; this entry gives
        // ACTION_IMAGE_CAPTURE an activity to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void reportIncidentSendsTheDataAndBothPhotosAndClosesTheFlow() throws IOException {
        // Position 0 is the "Incident Type" placeholder, so 1 is Collision, which is sent as
        // incident_report_type_id 1.
        Activity input = openIncident();
        ((Spinner) input.findViewById(R.id.type)).setSelection(1);
        type(input, R.id.incident_location, "Fitzwilliam Square");
        type(input, R.id.incident_details, "Scraped the bumper");
        click(input, R.id.accept);
        Activity capture = follow(input);
        // Different shades give different pixel colours and so different JPEG bytes, which lets
        // assertPictures tell the photos apart and check their order.
        byte[] first = takePhoto(capture, 1), second = takePhoto(capture, 2);
        click(capture, R.id.accept);
        Activity last = follow(capture);
        click(last, R.id.submit);
        AlertDialog done = dialog("Success");
        assertEquals("Incident report (Collision, 151-D-12345) received with 2 pictures.", message(done));
        press(done, BUTTON_POSITIVE);
        JsonObject report = server.records("incident").get(0);
        // The values are joined by spaces: the logged-in driver's id, location, details and type
        // id.
        assertEquals("1001 Fitzwilliam Square Scraped the bumper 1", fields(report, "driver_id", "location", "details", "incident_report_type_id"));
        assertPictures(report, first, second);
        // Results travel back in the reverse of the start order (submit screen to photo screen,
        // then photo screen to form), and only then does the form finish, closing the flow.
        returnResult(capture, last);
        returnResult(input, capture);
        assertTrue(input.isFinishing());
    }

    @Test
    public void incidentRefusesEmptyFieldsAndThePlaceholderAsksWithoutPhotosAndTakesAtMostFive() throws IOException {
        Activity input = openIncident();
        Spinner types = (Spinner) input.findViewById(R.id.type);
        String names = "";
        // Joins every spinner entry with ";", placeholder included, so the whole list and its
        // order are checked at once.
        for (int i = 0; i < types.getCount(); i++) names += types.getItemAtPosition(i) + ";";
        assertEquals("Incident Type;Collision;Theft or break-in;Breakdown;Windscreen damage;", names);
        // The date field is emptied so that all three required fields are blank, and so is the
        // type, left at the placeholder.
        type(input, R.id.incident_date, "");
        click(input, R.id.accept);
        for (int id : new int[]{R.id.incident_date, R.id.incident_location, R.id.incident_details}) assertError(EMPTY, input.findViewById(id));
        // An unchosen type gets a dialog rather than a field error, and nothing is started.
        assertEquals("You have to select a Incident Type", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(input).getNextStartedActivity());

        // Position 3 is Breakdown in the list checked above.
        types.setSelection(3);
        type(input, R.id.incident_date, "01/03/2016");
        type(input, R.id.incident_location, "M50");
        type(input, R.id.incident_details, "Engine stopped");
        click(input, R.id.accept);
        Activity capture = follow(input);
        click(capture, R.id.accept);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You didn't take any picture, are you sure you want to continue?", message(ask));
        // Answering no keeps the user on the photo screen: no next screen is started.
        press(ask, BUTTON_NEGATIVE);
        assertNull(shadowOf(capture).getNextStartedActivity());
        // The same photo screen then takes five photos and must refuse a sixth.
        assertAtMostFivePhotos(capture);
    }

    @Test
    public void returnVehicleSendsTheDataAndPhotosAndCloses() throws IOException {
        Activity screen = openReturn();
        type(screen, R.id.reg_number, "151-D-12345");
        type(screen, R.id.location, "Swords depot");
        // Shades 3 and 4 keep these photos apart from each other and in order.
        byte[] first = takePhoto(screen, 3), second = takePhoto(screen, 4);
        click(screen, R.id.accept);
        AlertDialog done = dialog("Success");
        assertEquals("Return of 151-D-12345 at Swords depot recorded with 2 pictures.", message(done));
        press(done, BUTTON_POSITIVE);
        JsonObject record = server.records("return_car").get(0);
        assertEquals("151-D-12345 1001 Swords depot", fields(record, "reg_number", "driver_id", "location"));
        assertPictures(record, first, second);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void returnVehicleRequiresRegNumberAndLocationAndTakesAtMostFivePhotos() throws IOException {
        Activity screen = openReturn();
        // The latest dialog is kept so that assertSame can show that neither accept below opened a
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.accept);
        assertError(EMPTY, screen.findViewById(R.id.reg_number));
        assertError(EMPTY, screen.findViewById(R.id.location));
        type(screen, R.id.reg_number, "151-D-12345");
        click(screen, R.id.accept);
        // With the registration number filled in, only the location error remains.
        assertError(EMPTY, screen.findViewById(R.id.location));
        assertSame("nothing sent or asked", before, ShadowAlertDialog.getLatestAlertDialog());
        assertAtMostFivePhotos(screen);
    }

    @Test
    public void incidentMadeAnewKeepsItsDatePickerAndPhotosAndSendsTheDate() throws IOException {
        Activity input = openIncident();
        // Focusing the date field opens the date picker fragment; idle lets it attach before the
        // screen is made anew.
        input.findViewById(R.id.incident_date).requestFocus();
        idle();
        Activity rotated = recreate(input);
        // The picker must come back in the new instance under its "date_picker" tag.
        assertNotNull(((FragmentActivity) rotated).getSupportFragmentManager().findFragmentByTag("date_picker"));
        // The new instance loads the incident types again, so a selection is made only once more
        // than the placeholder is listed.
        waitUntil("the incident types", () -> ((Spinner) rotated.findViewById(R.id.type)).getCount() > 1);
        ((Spinner) rotated.findViewById(R.id.type)).setSelection(1);
        type(rotated, R.id.incident_date, "14/02/2016");
        type(rotated, R.id.incident_location, "Fitzwilliam Square");
        type(rotated, R.id.incident_details, "Scraped the bumper");
        click(rotated, R.id.accept);
        Activity capture = follow(rotated);
        byte[] first = takePhoto(capture, 1);
        // The camera is opened on the old instance and answered on the new one, so the second
        // photo counts only if the new screen still knows the file it asked the camera to fill.
        click(capture, R.id.capture_button);
        capture = recreate(capture);
        byte[] second = answerCamera(capture, 2);
        click(capture, R.id.accept);
        click(follow(capture), R.id.submit);
        press(dialog("Success"), BUTTON_POSITIVE);
        // last("incident") is read twice: once for the date, sent exactly as typed, and once for
        // the two photos in order.
        assertEquals("14/02/2016", last("incident").get("date").getAsString());
        assertPictures(last("incident"), first, second);
    }

    @Test
    public void returnVehicleMadeAnewWhileTheCameraIsOpenKeepsItsPhotos() throws IOException {
        Activity screen = openReturn();
        type(screen, R.id.reg_number, "151-D-12345");
        type(screen, R.id.location, "Swords depot");
        byte[] first = takePhoto(screen, 3);
        // As in the incident test, the camera request is left open across recreation and answered
        // on the new screen.
        click(screen, R.id.capture_button);
        screen = recreate(screen);
        byte[] second = answerCamera(screen, 4);
        click(screen, R.id.accept);
        press(dialog("Success"), BUTTON_POSITIVE);
        assertPictures(last("return_car"), first, second);
    }

    private Activity openIncident() {
        Main main = logIn();
        // Report incident is reached from the fast-access list on Main.
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Report incident");
        Activity input = follow(main);
        // A count above 1 means the types have loaded beyond the placeholder.
        waitUntil("the incident types", () -> ((Spinner) input.findViewById(R.id.type)).getCount() > 1);
        return input;
    }

    private Activity openReturn() {
        Main main = logIn();
        // Return vehicle is reached through the Tools entry of the drawer.
        openFromDrawer(main, "Tools");
        tapRow(list(main.findViewById(R.id.fragment_container)), "Return vehicle");
        return follow(main);
    }

    /** Plays the camera app: writes a JPEG to the EXTRA_OUTPUT file and answers RESULT_OK. */
    private static byte[] takePhoto(Activity screen, int shade) throws IOException {
        // The capture button must start the camera for a result; answerCamera asserts this.
        click(screen, R.id.capture_button);
        return answerCamera(screen, shade);
    }

    /** The camera app opened last answers the screen (made anew meanwhile, it may be). */
    private static byte[] answerCamera(Activity screen, int shade) throws IOException {
        // The latest activity started for a result must be the image capture, or the screen asked
        // for something else.
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The single opaque pixel is 0xff000000 | shade * 40; for example, shade 2 sets blue to 80
        // (0x50), and shades up to 6 stay within the blue byte.
        Bitmap.createBitmap(new int[]{0xff000000 | shade * 40}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG is written to the path the app put in EXTRA_OUTPUT, which is where the app
        // looks for the photo.
        Files.write(Paths.get(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg.toByteArray());
        // The result carries an empty intent, because with EXTRA_OUTPUT the photo travels in the
        // file, not in the result.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // These are the bytes written, and assertPictures compares them byte for byte with what
        // the server got, so the app must upload the file unchanged.
        return jpeg.toByteArray();
    }

    private static void assertAtMostFivePhotos(Activity screen) throws IOException {
        // Shades 0 to 4 fill the five-photo limit.
        for (int i = 0; i < 5; i++) takePhoto(screen, i);
        click(screen, R.id.capture_button);
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        // The sixth press may start nothing or something else, but never another image capture,
        // and it shows a toast instead.
        assertFalse("a sixth photo", next != null && ACTION_IMAGE_CAPTURE.equals(next.intent.getAction()));
        assertEquals("You can not take more pictures.", ShadowToast.getTextOfLatestToast());
    }

    /** Hands the finished screen's result to the one that started it, as the phone does. */
    private static void returnResult(Activity parent, Activity child) {
        // The child must already have finished; its result code and intent are then delivered as
        // the answer to the parent's latest request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // idle runs the work the parent posts while handling the result.
        idle();
    }

    private static String fields(JsonObject record, String... keys) {
        String out = "";
        // For example, keys reg_number and location give "151-D-12345 Swords depot".
        for (String key : keys) out += (out.isEmpty() ? "" : " ") + record.get(key).getAsString();
        return out;
    }

    /**
     * Counts must match and each picture must equal the expected bytes at the same index, so order
     * matters.
     */
    private static void assertPictures(JsonObject record, byte[]... expected) {
        List<byte[]> received = server.pictures(record);
        assertEquals(expected.length, received.size());
        for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], received.get(i));
    }
}
