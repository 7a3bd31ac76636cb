/*
 * Builds the menu screen. It inflates the menu layout and fills the embedded FeaturesFragment with
 * the app's features that have a menu icon. It then wires two buttons that post events on the
 * default EventBus: switching car posts a FeatureSelectedEvent carrying the switch-car string id,
 * and exit posts an ExitEvent. Handling of both events is left to subscribers.
 */
package ie.calbenor.merrionfleet.fragments.composite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.fragments.FeaturesFragment;

import java.util.ArrayList;

/**
 * Composition of the menu: menu features, car switching and exit
 *
 * @see NestableFragment
 */
public class MenuComposite extends NestableFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.composite_menu, container, false);

        // The <fragment> tag of composite_menu lands in this fragment's child manager. If no
        // fragment with this id exists, addFeatures below throws.
        FeaturesFragment menuFeatures = (FeaturesFragment) fragmentManager.findFragmentById(R.id.fragment_menu_features);
        // Features whose menuIconId is -1 are skipped, and the rest keep the order that
        // getFeatures returns.
        ArrayList<AppCore.Feature> features = new ArrayList<>();

        for (AppCore.Feature feature : AppCore.getInstance().getFeatures()) {
            if (feature.menuIconId != -1) {
                features.add(feature);
            }
        }

        menuFeatures.addFeatures(features);
        menuFeatures.setMenu(true);

        View switchCar = view.findViewById(R.id.feature_switchcar);
        switchCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same event type as a feature choice, keyed by the switch-car string
                // resource id, so subscribers to feature selections receive it too.
                EventBus.getDefault().post(new FeaturesFragment.FeatureSelectedEvent(R.string.feature_switchcar));
            }
        });

        View exit = view.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ExitEvent());
            }
        });

        return view;
    }

    /**
     * Carries no data; its type alone signals that exit was pressed.
     */
    public static class ExitEvent {
    }
}
