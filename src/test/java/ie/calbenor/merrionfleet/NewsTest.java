/*
 * Checks the News grid of the logged-in Main screen against the shared test server: blog entries
 * and tweets interleaved in one fixed card order, a tweet card opening the tweet's web address,
 * and a blog card opening the announcement with its picture. A stale bearer token must cost only
 * the tweets, and a blog photo address given as https must be kept as it is. Every test reaches
 * the grid through news(), which first waits for the Twitter token to be stored, then waits for an
 * exact card count before anything is read.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;

import ie.calbenor.merrionfleet.activities.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * A 1000dp-high screen gives the grid room to lay out all six cards as child views, which is what
 * cards() reads.
 */
@Config(qualifiers = "h1000dp")
public class NewsTest extends FleetTestCase {
    /**
     * These blog titles each appear in more than one test, both as card text and as announcement
     * titles.
     */
    private static final String SALE = "New vehicles for sale", BOOK = "Book your service from the app", WINTER = "Driving safely in winter";

    @Test
    public void newsMixesBlogEntriesAndTweetsNewestFirstAndOpensThem() {
        Main main = logIn();
        // Six cards: three blog entries and three tweets, as the list below spells out.
        StaggeredGridView grid = news(main, 6);
        // Tweet and blog cards alternate here, with tweet cards showing their text and then
        // "Tweet", so the order proves the two sources are merged, not listed one after the other.
        assertEquals(Arrays.asList("Driving conditions for your area are now in the fleet app. | Tweet", SALE,
                "Reminder: book your NCT early to avoid the summer rush. | Tweet", BOOK,
                "Twenty new Skoda Octavias joined the fleet today! | Tweet", WINTER), cards(grid));

        // The first card is the newest tweet, and a click hands it to the phone as a VIEW intent
        // for its status address rather than opening an app screen.
        grid.getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://twitter.com/sample_cabs/status/600000000000000003", view.getDataString());

        // The second card is a blog entry, which opens in the app; the title is polled because the
        // announcement appears only after the frames run.
        grid.getChildAt(1).performClick();
        frames(main);
        waitUntil("the announcement", () -> SALE.equals(text(main, R.id.text_title)));
        // Only the trimmed text is compared, so whitespace around the body doesn't matter.
        assertEquals("Three ex-lease vehicles are now in the catalogue.\n\nTap Ex-lease vehicles to register your interest.",
                text(main, R.id.text).trim());
        ImageView picture = (ImageView) main.findViewById(R.id.image);
        // The picture loads later, so each poll runs the frames again before checking for a
        // drawable.
        waitUntil("the picture", () -> { frames(main); return picture.getDrawable() != null; });
    }

    @Test
    public void tweetsRefusedForAStaleTokenLeaveTheBlogEntries() {
        Main main = logIn();
        // The token fetched at start is awaited first, so the stale value replaces a stored token
        // instead of being overwritten when that fetch finishes.
        token();
        AppCore.getInstance().getSharedPreferences().edit().putString(AppCore.TWITTER_TOKEN, "Bearer stale").apply();
        StaggeredGridView grid = news(main, 3);
        // The refused tweet request shows up only as a logged "Retrofit error", so the test waits
        // for that log line before reading the grid.
        waitUntil("the refusal", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Retrofit error")));
        frames(main);
        assertEquals(Arrays.asList(SALE, BOOK, WINTER), cards(grid));
    }

    @Test
    public void anAnnouncementLoadsItsPhotoFromASecureAddressAsGiven() {
        // server.entry hands back the served entry itself, so editing it changes what the app
        // downloads; `secure` is the JSON fragment expected in the app's log, with "http:"
        // replaced by "https:".
        JsonObject entry = server.entry("blog_entries", "title", BOOK);
        String photo = entry.get("photo_url").getAsString(), secure = "\"photo_url\":\"" + photo.replace("http:", "https:") + "\"";
        entry.addProperty("photo_url", photo.replace("http:", "https:"));
        try {
            Main main = logIn();
            // Card 3 is the BOOK entry, going by the order asserted in the first test.
            news(main, 6).getChildAt(3).performClick();
            frames(main);
            waitUntil("the announcement", () -> BOOK.equals(text(main, R.id.text_title)));
            // The app logs each opened entry as "Blog entry: " plus its JSON, and the https
            // address must appear there unchanged.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Blog entry: ") && log.msg.contains(secure)));
        } finally {
            // The server is shared, so the original address is put back even if an assertion
            // failed, leaving later tests with the usual data.
            entry.addProperty("photo_url", photo);
        }
    }

    /** Opens News from the drawer, once the token fetched at start is stored, and waits for that many cards. */
    private StaggeredGridView news(Main main, int count) {
        token();
        openFromDrawer(main, "News");
        // The grid is looked up inside the fragment container until it exists; the card count is
        // then checked on the adapter, and frames lay the cards out as children.
        StaggeredGridView grid = waitFor("the news grid", () -> find(main.findViewById(R.id.fragment_container), StaggeredGridView.class));
        waitUntil(count + " cards", () -> grid.getAdapter().getCount() == count);
        frames(main);
        return grid;
    }

    /** The bearer token that AppCore fetched at start, once stored. */
    private static String token() {
        // Gives back the stored token, polling until the preference is no longer null.
        return waitFor("the Twitter token", () -> AppCore.getInstance().getSharedPreferences().getString(AppCore.TWITTER_TOKEN, null));
    }

    /**
     * Gives one joined text per laid-out child in display order, so cards that aren't laid out are
     * missing from the list.
     */
    private static List<String> cards(StaggeredGridView grid) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) cards.add(texts(grid.getChildAt(i)));
        return cards;
    }
}
