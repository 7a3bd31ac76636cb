/*
 * Hosts the login and register forms in one fragment container and reacts to their EventBus
 * events. A register click swaps in the register form on the back stack, and amend pops back to
 * login. A completed login or registration starts Main and finishes this activity. It registers
 * with the bus in onCreate and unregisters in onDestroy, so it only receives events while it
 * exists.
 */
package ie.calbenor.merrionfleet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.greenrobot.event.EventBus;

import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.fragments.LoginFragment;
import ie.calbenor.merrionfleet.fragments.RegisterFragment;

/**
 * Shows the login form, and the register form above it on the back stack. A login or an active
 * registration opens Main.
 */
public class Landing extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        EventBus.getDefault().register(this);
        // Only on first creation. After a recreation the fragment manager restores the fragment
        // already in the container, and adding another would stack a second login form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new LoginFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(LoginFragment.RegisterClickEvent event) {
        // Putting this on the back stack lets both Back and the amend event return to the login
        // form.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new RegisterFragment())
                .addToBackStack(null)
                .commit();
    }

    public void onEvent(RegisterFragment.AmendClickEvent event) {
        // Reverses the register transaction, which brings back the login form.
        getSupportFragmentManager().popBackStack();
    }

    public void onEvent(LoginFragment.LoginEvent event) {
        openMain();
    }

    public void onEvent(RegisterFragment.RegisterEvent event) {
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, Main.class));
        // Finishing removes the landing screen, so Back from Main does not return to login.
        finish();
    }
}
