/*
 * Robolectric tests that drive Main through the booking and tools screens against the inherited
 * server, which records requests and whose data the tests edit. Helpers set the phone's last known
 * position, set the emulated clock to late today, and open picker dialogs by focusing a field and
 * finding the dialog fragment by tag. The tests wait for asynchronous server answers before
 * asserting on rows, texts and dialogs. Each test logs in first. Tests that stop the server
 * restart it on the same port in a finally block, so later tests still reach it.
 */
package ie.calbenor.merrionfleet;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import ie.calbenor.merrionfleet.activities.Main;
import ie.calbenor.merrionfleet.fragments.FeaturesFragment.FeatureSelectedEvent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.FleetServer;

/** Book service, book NCT, my bookings (J14-J16); BIK mileage, help, driving conditions (J17, J18, J20). */
public class BookingAndToolsTest extends FleetTestCase {
    /**
     * The error expected on each required field left empty.
     */
    private static final String EMPTY = "This field can't be empty";
    /**
     * A day-only format, so that two instants on the same day compare equal.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /** The phone's last known position. */
    private static void locate(double lat, double lon) {
        // Writes the network provider's last fix onto the shadow LocationManager. Screens that
        // look up the position then get this one.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * Logs in with the phone's clock at 23:59 today. Robolectric's starts in 1970, and a date picker whose first day
     * is the app's now (a later time of day than the picker's own) fails on the host as it can't on a phone.
     */
    private Main logInToday() {
        // Built from the host's current date, then moved to 23:59:00 that day, so the emulated
        // clock and the tests' own Calendar and new Date() agree on the day.
        Calendar late = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 59);
        late.set(Calendar.SECOND, 0);
        // Only Robolectric's SystemClock moves. Calendar and Date in this class still read the
        // host's clock.
        SystemClock.setCurrentTimeMillis(late.getTimeInMillis());
        return logIn();
    }

    private static View screen(Main main) {
        return main.findViewById(R.id.fragment_container);
    }

    /** Focuses the field: the picker dialog it opens. */
    private static AlertDialog picker(Main main, int field, String tag) {
        // Focusing the field opens its picker. idle() runs the posted work, so the dialog fragment
        // exists before it is looked up.
        main.findViewById(field).requestFocus();
        idle();
        // The picker is a child fragment of the screen currently in the container, stored under
        // the tag that screen gives it.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Picks the day that many days from today; returns the first day the picker offers. */
    private static String pickDay(Main main, int field, String tag, int days) {
        DatePickerDialog dialog = (DatePickerDialog) picker(main, field, tag);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Read before updateDate. The minimum date is the first day the picker allows, which
        // several tests expect to be today or the chosen start date.
        String first = DAY.format(new Date(dialog.getDatePicker().getMinDate()));
        // Calendar.MONTH is zero-based, as updateDate expects, so it is passed through unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // OK fires the picker's date listener, which fills the field.
        press(dialog, BUTTON_POSITIVE);
        return first;
    }

    private static void pickTime(Main main, int hour, int minute) {
        // Always the booking form's time field and tag. The tools screens have no time picker.
        TimePickerDialog time = (TimePickerDialog) picker(main, R.id.time, "time_picker");
        time.updateTime(hour, minute);
        press(time, BUTTON_POSITIVE);
    }

    /** Taps the row and lays out the screen it opens at once, before any server answer can arrive. */
    private static void tapNow(Main main, ListView list, String label) {
        // The label's index in the visible row texts is used as both the position and the id for
        // the click.
        int row = rows(list).indexOf(label);
        list.performItemClick(null, row, row);
        // Commits the resulting fragment transaction now, without idling the main looper, so the
        // new screen exists while its server request is still outstanding.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private static Spinner services(Main main) {
        // The spinner exists as soon as the form is shown. Its items arrive from the server, so a
        // non-empty count is awaited separately.
        Spinner services = waitFor("the form", () -> (Spinner) main.findViewById(R.id.service));
        waitUntil("the services", () -> services.getCount() > 0);
        return services;
    }

    private static ListView garages(Main main) {
        return waitFor("the garages", () -> {
            ListView list = (ListView) main.findViewById(R.id.garage_list);
            // Until it has rows, the list counts as not loaded, so null is returned and the wait
            // continues.
            return list != null && !rows(list).isEmpty() ? list : null;
        });
    }

    @Test
    public void bookServiceAtTheNearestGarageThenMyBookingsListsIt() {
        // With this position the garages are expected nearest first. The test without a location
        // expects the same three in alphabetical order.
        locate(53.28, -6.21); // Sandyford
        Main main = logInToday();
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Book service");
        tapRow(list(screen(main)), "Maintenance");
        services(main).setSelection(1);
        // The time field stays disabled until a day is chosen.
        assertFalse(main.findViewById(R.id.time).isEnabled());
        // The date picker's first day must be today. Picking tomorrow fills the time with 09:00
        // and enables the field.
        assertEquals(DAY.format(new Date()), pickDay(main, R.id.date, "date_picker", 1));
        assertEquals("09:00", text(main, R.id.time));
        assertTrue(main.findViewById(R.id.time).isEnabled());
        type(main, R.id.comments, "Brakes squeak");
        String day = text(main, R.id.date);
        click(main, R.id.request);

        ListView garages = garages(main);
        assertEquals(Arrays.asList("Sandyford Service Centre", "Rathmines Tyre and Auto", "Baggot Motors"), rows(garages));
        // The map container lists the same garages as markers, in the same order.
        assertEquals("Sandyford Service Centre | Rathmines Tyre and Auto | Baggot Motors", texts(main.findViewById(R.id.map_container)));
        frames(main);
        click(main, R.id.search);
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        // Filtering ignores case: "RATH" leaves only the matching garage, in both the list and the
        // map.
        search.setQuery("RATH", false);
        assertEquals("[Rathmines Tyre and Auto] Rathmines Tyre and Auto", rows(garages) + " " + texts(main.findViewById(R.id.map_container)));
        // Clearing the query brings back every row, so the tap below can find the first garage.
        search.setQuery("", false);
        tapRow(garages, "Sandyford Service Centre");
        press(dialog("Book a service"), BUTTON_POSITIVE);
        assertEquals("Oil and filter change booked at Sandyford Service Centre for " + day + " 09:00.", message(dialog("Success")));
        // The last request the server recorded under "booking" must carry the comment typed into
        // the form.
        JsonObject booking = last("booking");
        assertEquals("Brakes squeak", booking.get("comments").getAsString());
        press(dialog("Success"), BUTTON_POSITIVE);
        // After the success dialog the home screen is shown again, with Book service as its first
        // fast access row.
        assertEquals("Book service", rows(list(main.findViewById(R.id.fast_access_container))).get(0));

        openFromDrawer(main, "My bookings");
        // My bookings shows the created day with slashes instead of dashes, so the server's value
        // is converted to match.
        String row = "Oil and filter change | " + booking.get("created").getAsString().replace('-', '/');
        waitUntil("my bookings", () -> rows(list(screen(main))).contains(row));
    }

    @Test
    public void bookNctFromAMapMarkerOrAtASuggestedGarage() {
        locate(53.40, -6.27); // Northpoint
        Main main = logInToday();
        EventBus.getDefault().post(new FeatureSelectedEvent(R.string.feature_book_nct)); // as a row would: none offers it
        // The form opens with this service already chosen, so no category or service is picked
        // here.
        assertEquals("NCT full test", services(main).getSelectedItem().toString());
        pickDay(main, R.id.date, "date_picker", 3);
        // 14:30 replaces the 09:00 that picking a day fills in.
        pickTime(main, 14, 30);
        String day = text(main, R.id.date);
        click(main, R.id.request);
        assertEquals(Arrays.asList("NCT Centre Northpoint", "NCT Centre Deansgrange"), rows(garages(main)));

        // Tapping a map marker opens the same confirmation dialog as tapping a row.
        find(main.findViewById(R.id.map_container), TextView.class, "NCT Centre Deansgrange").performClick();
        press(dialog("Book a service"), BUTTON_POSITIVE);
        assertEquals("NCT full test booked at NCT Centre Deansgrange for " + day + " 14:30.", message(dialog("Success")));
        // addCustom asks for a garage that is not listed. Its name and address are sent as the
        // booking's Garage object, under name and street.
        click(main, R.id.addCustom);
        AlertDialog suggest = dialog("Suggest alternative garage.");
        ((EditText) suggest.findViewById(R.id.garage_name)).setText("Swords Motors");
        ((EditText) suggest.findViewById(R.id.garage_address)).setText("Main Street, Swords");
        press(suggest, BUTTON_POSITIVE);
        press(dialog("Book a service"), BUTTON_POSITIVE);
        assertTrue(message(dialog("Success")).startsWith("NCT full test booked at Swords Motors"));
        assertEquals("{\"name\":\"Swords Motors\",\"street\":\"Main Street, Swords\"}", last("booking").get("Garage").toString());
    }

    @Test
    public void aTimePickerShownWhenTheScreenIsMadeAnewComesBackAndAnswers() {
        Main main = logInToday();
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Book service");
        tapRow(list(screen(main)), "Maintenance");
        services(main).setSelection(1);
        pickDay(main, R.id.date, "date_picker", 1);
        // Leaves the time picker open while the activity is recreated.
        picker(main, R.id.time, "time_picker");
        Main rotated = recreate(main);
        // The restored picker must still be found under its tag and must accept OK without
        // throwing. Pressing it is the whole check.
        press((AlertDialog) ((DialogFragment) rotated.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag("time_picker")).getDialog(), BUTTON_POSITIVE);
    }

    @Test
    public void aDatePickedAgainKeepsTheTimeAndGaragesLoadWithoutAKnownLocation() {
        Main main = logInToday(); // no location known
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Book service");
        tapRow(list(screen(main)), "Maintenance");
        services(main).setSelection(1);
        pickDay(main, R.id.date, "date_picker", 1);
        pickTime(main, 14, 30);
        // Picking another day must keep the chosen time, not reset it to 09:00.
        pickDay(main, R.id.date, "date_picker", 3);
        assertEquals("14:30", text(main, R.id.time));
        String day = text(main, R.id.date);
        // Changing only the time must leave the date untouched.
        pickTime(main, 16, 0);
        assertEquals(day + " 16:00", text(main, R.id.date) + " " + text(main, R.id.time));
        click(main, R.id.request);
        // With no known position, the garages are expected in alphabetical order.
        assertEquals(Arrays.asList("Baggot Motors", "Rathmines Tyre and Auto", "Sandyford Service Centre"), rows(garages(main)));
    }

    @Test
    public void categoriesFailingAfterTheScreenTurnedShowTheErrorOnTheNewScreen() {
        Main main = logIn();
        // The port is kept so the server can be restarted where the app expects it.
        int port = server.port();
        server.stop();
        try {
            // tapNow leaves the categories request in flight. With the server stopped, that
            // request fails.
            tapNow(main, list(main.findViewById(R.id.fast_access_container)), "Book service");
            Main turned = recreate(main); // the first request fails for a fragment detached meanwhile
            // The connection error must show on the recreated activity.
            assertEquals(turned.getString(R.string.connection_error), message(dialog("Error")));
        } finally {
            server = FleetServer.start(port);
        }
    }

    @Test
    public void missingServiceDateOrTimeBlocksTheRequest() {
        Main main = logIn();
        tapRow(list(main.findViewById(R.id.fast_access_container)), "Book service");
        ListView categories = list(screen(main));
        // All three categories must arrive before the tap, so it lands on a real row.
        waitUntil("the categories", () -> rows(categories).size() == 3);
        tapNow(main, categories, "Maintenance");
        // Clicked without idling, before the services request is answered, so the spinner has no
        // selection yet.
        main.findViewById(R.id.request).performClick(); // before the services arrive
        assertNull(((Spinner) main.findViewById(R.id.service)).getSelectedItem());
        assertError(EMPTY, main.findViewById(R.id.date));
        assertError(EMPTY, main.findViewById(R.id.time));
        frames(main);
        // No garage list appears: the missing fields keep the request from going out.
        assertNull(main.findViewById(R.id.garage_list));
    }

    /**
     * Logs in with the late clock, opens Tools from the drawer and taps the named tool.
     */
    private Main tool(String row) {
        Main main = logInToday();
        openFromDrawer(main, "Tools");
        tapRow(list(screen(main)), row);
        return main;
    }

    @Test
    public void bikMileageNeedsAllFourAndKeepsTheTotal() {
        Main main = tool("BIK mileage");
        // Submitting the empty form flags all four required fields.
        click(main, R.id.accept);
        for (int field : new int[]{R.id.start_date, R.id.end_date, R.id.business_mileage, R.id.personal_mileage}) {
            assertError(EMPTY, main.findViewById(field));
        }
        // The start picker begins at today. The end picker begins at the chosen start date, so the
        // end cannot come before the start.
        assertEquals(DAY.format(new Date()), pickDay(main, R.id.start_date, "start_date", 2));
        assertEquals(text(main, R.id.start_date), pickDay(main, R.id.end_date, "end_date", 9));
        // The total follows each entry: 120 alone, then 120 + 35 = 155.
        type(main, R.id.business_mileage, "120");
        assertEquals("120", text(main, R.id.total_mileage));
        type(main, R.id.personal_mileage, "35");
        assertEquals("155", text(main, R.id.total_mileage));
        String dates = " from " + text(main, R.id.start_date) + " to " + text(main, R.id.end_date);
        click(main, R.id.accept);
        // The message names the registration of the vehicle stored at login, along with both
        // picked dates.
        assertEquals("BIK mileage recorded for 151-D-12345" + dates + ": 120 business + 35 personal = 155.", message(dialog("Success")));
    }

    @Test
    public void helpShowsAndKeepsTheContactsAndSendsRequests() {
        Main main = tool("Help");
        String contacts = "01 555 0100 office@fleet.example";
        // The contacts come from the server, so both fields are awaited together.
        waitUntil("the contacts", () -> contacts.equals(text(main, R.id.phoneNumber) + " " + text(main, R.id.emailAddress)));
        click(main, R.id.phoneNumber);
        Intent dial = shadowOf(main).getNextStartedActivity();
        // Tapping the number starts a dial intent with a tel: URI rather than placing a call.
        assertEquals(Intent.ACTION_DIAL + " tel:01 555 0100", dial.getAction() + " " + dial.getData());
        click(main, R.id.emailAddress);
        // Tapping the address starts a chooser. Intent.createChooser stores the actual intent
        // under EXTRA_INTENT.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " office@fleet.example", email.getAction() + " " + email.getData().getSchemeSpecificPart());
        click(main, R.id.fuel);
        String pin = message(dialog("Success"));
        // The PIN shown must be the one the server recorded for the fuel_pin request.
        assertEquals("Your new fuel PIN is " + last("fuel_pin").get("pin").getAsString() + ".", pin);
        press(dialog("Success"), BUTTON_POSITIVE);
        click(main, R.id.callback);
        assertEquals("The fleet office will call you back on 087 123 4567 shortly.", message(dialog("Success")));
        // Exactly one callback request must have reached the server.
        assertEquals(1, server.records("callback").size());
        press(dialog("Success"), BUTTON_POSITIVE);

        // Reopening Help checks the contacts straight away, with no wait, so they must be kept
        // from the first load.
        tapNow(main, drawer(main), "Help");
        assertEquals(contacts, text(main, R.id.phoneNumber) + " " + text(main, R.id.emailAddress));
    }

    /** The image shown has the drawable's centre pixel (the background is cropped to fit). */
    private static boolean shows(Main main, int view, int drawable) {
        // Lays out frames first so the image views have their drawables set.
        frames(main);
        ImageView image = (ImageView) main.findViewById(view);
        // Anything other than a bitmap drawable (none yet, or a different kind) counts as not
        // shown, and the caller keeps waiting.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap(), expected = BitmapFactory.decodeResource(main.getResources(), drawable);
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
    }

    @Test
    public void drivingConditionsShowTheNearestForecastAndKeepIt() {
        locate(51.90, -8.47); // Cork: weather id 701
        Main main = tool("Driving conditions");
        waitUntil("the forecast", () -> text(main, R.id.weather_info_current_state).equals("Mist"));
        // The whole screen's texts in order: the condition, the current and forecast minimum and
        // maximum, then the driving tip.
        assertEquals("Mist | Now (min / max) | 7° | 10° | Forecast (min / max) | 7° | 10° | Poor visibility, drive with extreme care.", texts(screen(main)));
        waitUntil("the mist icon and background", () -> shows(main, R.id.weather_icon, R.drawable.weather_ic_mist)
                && shows(main, R.id.weather_background, R.drawable.weather_bg_mist));
        // The condition shown last. Reopening the screen must show it at once, before the new
        // forecast arrives.
        String saved = "Mist";
        // Each row holds latitude, longitude, the expected condition, the tip and the icon
        // drawable.
        Object[][] cities = {{53.35, -6.26, "Clear", "Safe and clear.", R.drawable.weather_ic_clearsky_day}, // 800
                {53.27, -9.05, "Rain", "Safe, but drive with care.", R.drawable.weather_ic_rain}, // 500
                {52.66, -8.63, "Thunderstorm", "Safe, but drive with care.", R.drawable.weather_ic_thunderstorm}}; // 211: no rule
        for (Object[] city : cities) {
            locate((Double) city[0], (Double) city[1]);
            openFromDrawer(main, "Tools");
            tapNow(main, list(screen(main)), "Driving conditions");
            // Right after tapNow, the previous forecast is still shown.
            assertEquals(saved, text(main, R.id.weather_info_current_state));
            waitUntil("the forecast", () -> text(main, R.id.weather_info_current_state).equals(city[2]));
            assertEquals(city[3], text(main, R.id.driving_condition_tip));
            waitUntil("the icon", () -> shows(main, R.id.weather_icon, (Integer) city[4]));
            // The next city's reopen must show this condition first.
            saved = (String) city[2];
        }
    }

    @Test
    public void drivingConditionsListenOnlyWhileShownAndWarnOfAshSquallsAndTornadoes() {
        locate(54.60, -5.93); // Belfast
        // The server's forecast for this city is edited in place before each round, so the next
        // request returns the new id and name.
        JsonObject weather = server.entry("cities", "name", "Belfast").getAsJsonObject("weather");
        Main main = logInToday();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        for (Object[] w : new Object[][]{{762, "Ash"}, {771, "Squalls"}, {781, "Tornado"}}) {
            weather.addProperty("id", (Integer) w[0]);
            weather.addProperty("main", (String) w[1]);
            openFromDrawer(main, "Tools");
            // With only Tools shown, no location listener is registered.
            assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
            tapNow(main, list(screen(main)), "Driving conditions");
            waitUntil(w[1] + " shown", () -> text(main, R.id.weather_info_current_state).equals(w[1]));
            // All three ids get the same not-safe tip.
            assertEquals("Not Safe, driving not recommended.", text(main, R.id.driving_condition_tip));
            // While the conditions screen is shown, two listeners are registered. The zero check
            // at the start of the next round shows they are removed when the screen is left.
            assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
        }
    }
}
