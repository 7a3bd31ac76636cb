/*
 * Base activity that hosts top-level fragments and decides what the system back key does.
 * onPostCreate loads the first fragments only on first creation. loadFragment replaces a
 * container's content and can record the change on the back stack. onBackPressed tries three
 * things in order: delegating to the last listed NestableFragment while it has nested content,
 * popping this activity's own stack, and then the default back behaviour. NestableFragment casts
 * its activity to this type, so any activity hosting those fragments must extend it.
 */
package ie.calbenor.android.navigation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import javax.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.util.Ln;

public abstract class NestableFragmentController extends RoboFragmentActivity {
    @Inject
    protected FragmentManager fragmentManager;
    @Inject
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After a restore the manager rebuilds the fragments itself, so pending transactions are
        // flushed and the initial load is skipped.
        if (savedInstanceState != null) {
            fragmentManager.executePendingTransactions();
        } else {
            onLoadFragments();
        }
    }

    public void onLoadFragments() {}

    public void loadFragment(int fragmentContainer, Fragment fragment, boolean keepStack) {
        FragmentTransaction t = fragmentManager.beginTransaction().replace(
                fragmentContainer, fragment);
        if (keepStack)
            t.addToBackStack(null);
        t.commit();
    }

    public void back()
    {
        fragmentManager.popBackStack();
    }

    public void clearBackStack() {
        fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed() {

        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && !fragmentList.isEmpty()) {
            Fragment fragment = fragmentList.get(fragmentList.size() - 1);
            if (fragment instanceof NestableFragment) {
                Ln.v("Calling back on last fragment.");
                NestableFragment f = (NestableFragment) fragment;
                // The count exceeds the list size only when a nestable fragment holds nestable
                // descendants. For example, one NestableFragment whose child is also nestable
                // counts 2, which is more than a list size of 1, so back is delegated to it.
                if (getFragmentsLoaded() > fragmentList.size()) f.back();
                else if (fragmentManager.getBackStackEntryCount() > 1) fragmentManager.popBackStack();
                else super.onBackPressed(); //Hard back
            } else {
                Ln.v("Popping back stack");
                // With only one plain fragment listed, the default back behaviour runs instead of
                // a pop.
                if (fragmentList.size()>1)
                    fragmentManager.popBackStack();
                else super.onBackPressed(); //Hard back
            }
        } else {
            Ln.v("HardBack");
            super.onBackPressed();
        }
    }

    public int getFragmentsLoaded() {
        // Each plain fragment counts 1, and each nestable fragment adds its own recursive count,
        // which already includes itself.
        int i = 0;
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null)
            for (Fragment f : fragmentList)
                if (f instanceof NestableFragment)
                    i += (((NestableFragment) f).getFragmentsLoaded());
                else
                    i++;
        return i;
    }

}
