/*
 * Base fragment that hosts its own child fragments and passes back navigation down through the
 * nesting. onCreate captures three things: the child manager, the hosting activity as the
 * controller and, when nested, the parent's child manager. onViewCreated either loads the first
 * children or flushes restored transactions. back() recurses into the last listed child while it
 * is a NestableFragment; otherwise it pops the parent's stack or finishes the activity.
 * getFragmentsLoaded counts this fragment plus its nestable descendants, and the controller uses
 * that count to choose how back behaves.
 */
package ie.calbenor.android.navigation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.List;

import javax.inject.Inject;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.util.Ln;

public abstract class NestableFragment extends RoboFragment {
    protected FragmentManager fragmentManager;
    protected FragmentManager parentFragmentManager;
    protected NestableFragmentController fragmentController;
    @Inject
    protected SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only non-view members are injected here; view members are injected in onViewCreated,
        // once a view exists.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
        fragmentManager = getChildFragmentManager();
        // This cast throws ClassCastException unless the hosting activity extends
        // NestableFragmentController.
        fragmentController = (NestableFragmentController) getActivity();
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null)
            parentFragmentManager = parentFragment.getChildFragmentManager();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
        // On restore the manager re-creates the children itself, so onLoadFragments runs only on
        // first creation and the children are not added twice.
        if (savedInstanceState != null)
            fragmentManager.executePendingTransactions();
        else
            onLoadFragments();
    }

    public void onLoadFragments(){}

    public void loadFragment(int fragmentContainer, Fragment fragment, boolean keepStack){
        FragmentTransaction t = fragmentManager.beginTransaction().replace(fragmentContainer,fragment);
        if (keepStack) t.addToBackStack(null);
        t.commit();
    }

    public void back(){
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && !fragmentList.isEmpty()) {
            // The last entry of getFragments is treated as the current child. Back is delegated
            // downward until a child that is not nestable is reached.
            Fragment fragment = fragmentList.get(fragmentList.size() - 1);
            if (fragment instanceof NestableFragment){
                Ln.v("Calling back on last fragment.");
                ((NestableFragment)fragment).back();
            } else {
                Ln.v("Popping back stack");
                // A nested fragment pops its parent's child back stack; a top-level fragment, with
                // no parent manager, finishes the activity.
                if (parentFragmentManager != null) parentFragmentManager.popBackStack();
                else getActivity().finish();
            }
        } else {
            Ln.v("Popping back stack");
            if (parentFragmentManager != null) parentFragmentManager.popBackStack();
            else getActivity().finish();
        }
    }

    public int getFragmentsLoaded() {
        List<Fragment> fragmentList = null;
        // The count starts at 1 for this fragment, and plain children add nothing. For example,
        // one nestable child that holds only plain fragments gives 1 + 1 = 2.
        int i=1;
        if (fragmentManager != null) fragmentList = fragmentManager.getFragments();
        if (fragmentList != null)
            for (Fragment f : fragmentList)
                if (f instanceof NestableFragment)
                    i += (((NestableFragment) f).getFragmentsLoaded());
        return i;
    }

    public void clearBackStack() {
        // Pops every entry on this fragment's child back stack, including the oldest one.
        fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
