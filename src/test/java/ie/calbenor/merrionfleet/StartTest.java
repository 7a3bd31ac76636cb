/*
 * Checks where Splash sends the user. On a clean start it goes to Landing showing the login form.
 * After logIn() has stored a session it goes to Main. Main is finished first, so the second start
 * begins from Splash alone.
 */
package ie.calbenor.merrionfleet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ie.calbenor.merrionfleet.activities.Landing;
import ie.calbenor.merrionfleet.activities.Main;
import ie.calbenor.merrionfleet.activities.Splash;

import org.junit.Test;

public class StartTest extends FleetTestCase {

    @Test
    public void cleanStartOpensTheLoginForm() {
        Activity next = follow(start(Splash.class, null));
        assertTrue(next instanceof Landing);
        assertNotNull(next.findViewById(R.id.emailInput));
        assertNotNull(next.findViewById(R.id.passwordInput));
        assertNotNull(next.findViewById(R.id.loginButton));
    }

    @Test
    public void startAfterLoginOpensMain() {
        logIn().finish();
        // Splash must see the stored login and skip Landing.
        assertTrue(follow(start(Splash.class, null)) instanceof Main);
    }
}
