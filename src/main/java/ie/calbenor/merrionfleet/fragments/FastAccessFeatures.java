/*
 * A FeaturesFragment filled, as it is constructed, with the fast-access features AppCore supplies.
 */
package ie.calbenor.merrionfleet.fragments;

import ie.calbenor.merrionfleet.AppCore;

public class FastAccessFeatures extends FeaturesFragment {

	public FastAccessFeatures () {
		super();
		
		addFeatures(AppCore.getInstance().getFastAccessFeatures());
	}
}
