/*
 * Builds the home screen as a nested fragment. onCreateView inflates the composite layout, and
 * onLoadFragments places a FastAccessFeatures fragment into the layout's fast_access_container.
 */
package ie.calbenor.merrionfleet.fragments.composite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.fragments.FastAccessFeatures;

/**
 * Composition of the main screen
 *
 * @see NestableFragment
 */
public class HomeComposite extends NestableFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because a fragment returns its view and the parent adds it.
        return inflater.inflate(R.layout.composite_main_screen, container, false);
    }

    @Override
    public void onLoadFragments()
    {
        loadFragment(R.id.fast_access_container, new FastAccessFeatures(), false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
