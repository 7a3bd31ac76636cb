/*
 * Main is the app's main screen. It shows one fragment at a time in a shared container, with a
 * left navigation drawer beside it. On creation it warns when GPS or network location is off, and
 * onLoadFragments puts the home composite in the container and wires the drawer to the action bar.
 * Feature choices arrive as EventBus events from the constructor's registration until onDestroy.
 * They close the drawer and go through loadFeature, which swaps the fragment, starts another
 * activity, or fetches data before showing a screen. Exit events wipe the stored user state and
 * return to Landing, and a vehicle picked in the chooser becomes current before the back stack is
 * cleared.
 */
package ie.calbenor.merrionfleet.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.greenrobot.event.EventBus;

import ie.calbenor.android.navigation.NestableFragmentController;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.fragments.BIKMileageFragment;
import ie.calbenor.merrionfleet.fragments.BookServiceInputFragment;
import ie.calbenor.merrionfleet.fragments.BookServiceServiceCategoryFragment;
import ie.calbenor.merrionfleet.fragments.DailyCheckDescriptionFragment;
import ie.calbenor.merrionfleet.fragments.FeaturesFragment;
import ie.calbenor.merrionfleet.fragments.HelpFragment;
import ie.calbenor.merrionfleet.fragments.MyBookingsFragment;
import ie.calbenor.merrionfleet.fragments.MyDetailsFragment;
import ie.calbenor.merrionfleet.fragments.NewsFragment;
import ie.calbenor.merrionfleet.fragments.Notifications;
import ie.calbenor.merrionfleet.fragments.VehicleCatalogFragment;
import ie.calbenor.merrionfleet.fragments.VehicleChooserFragment;
import ie.calbenor.merrionfleet.fragments.VehicleInfoFragment;
import ie.calbenor.merrionfleet.fragments.WeatherFragment;
import ie.calbenor.merrionfleet.fragments.composite.HomeComposite;
import ie.calbenor.merrionfleet.fragments.composite.MenuComposite;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;

public class Main extends NestableFragmentController implements VehicleChooserFragment.VehicleListener {

	/**
	 * Set in onLoadFragments; the home button handler reads its view, so that handler depends on
	 * onLoadFragments having run.
	 */
	Fragment leftDrawer;
	@InjectView(R.id.drawer_layout)
	DrawerLayout menu;

	private final String TAG = Main.class.getSimpleName();

	/**
	 * Lets anonymous callbacks, where this is the callback object, reach the activity, for example
	 * to build an AlertDialog.
	 */
	Main instance;

	/**
	 * Registration happens at construction, so events can be delivered before onCreate; onDestroy
	 * undoes it.
	 */
	public Main() {
		instance = this;
		EventBus.getDefault().register(this);
	}

	private final int TAKE_PICTURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.blue)));

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The warning appears if either provider is off, not only when both are. Its OK button
		// opens the system location settings.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Location Services Not Active");
			builder.setMessage("Please enable Location Services and GPS");

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {

							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			Dialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();

		}

	}

	@Override
	public void onLoadFragments() {
		super.onLoadFragments();
		// The home composite is loaded with the flag false, while every feature screen in
		// loadFeature passes true.
		loadFragment(R.id.fragment_container, new HomeComposite(), false);
		// Looked up only after loading, from the fragment manager held by the parent controller.
		leftDrawer = fragmentManager.findFragmentById(R.id.left_drawer);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		menu, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.app_name, /* "open drawer" description for accessibility */
		R.string.app_name /* "close drawer" description for accessibility */
		) {

			@Override
			public void onDrawerOpened(View drawerView) {
				// Dismisses a keyboard left open by a form screen so it does not stay over the
				// drawer.
				InputMethodManager inputManager = (InputMethodManager) getBaseContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(drawerView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

			}
		};
		// Without this listener the toggle's open and close callbacks, including the keyboard
		// hiding, would never run.
		menu.setDrawerListener(drawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar home button toggles the drawer: open closes it, closed opens it.
			if (menu.isDrawerOpen(leftDrawer.getView())) {
				menu.closeDrawer(leftDrawer.getView());
			} else {
				menu.openDrawer(leftDrawer.getView());
			}
			break;
		default:
			// Any other item is passed to the parent class, and its answer is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}


	/**
	 * EventBus calls this by its onEvent name and parameter type. The drawer is closed before the
	 * new screen loads, and the log resolves the feature id to its string resource text.
	 */
	public void onEvent(FeaturesFragment.FeatureSelectedEvent event) {
		menu.closeDrawers();
		Log.d(TAG, "Feature selected: " + getResources().getString(event.getFeatureId()));
		loadFeature(event.getFeatureId());
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * featureId is a string resource id. An id with no matching case does nothing. Cases that call
	 * clearBackStack first start the new screen from the home state; the others stack it on the
	 * current screen.
	 */
	public void loadFeature(int featureId) {
		switch (featureId) {
		case R.string.feature_bik_mileage:
			loadFragment(R.id.fragment_container, new BIKMileageFragment(), true);
			break;
		case R.string.feature_book_nct:
			// Opens the booking form for the category whose name is exactly "NCT". If no category
			// matches, nothing is shown; if the request fails, an error is.
			AppCore.getInstance().getRestService().getServiceCategoryList(new retrofit.Callback<List<RestService.ServiceCategoryBundle>>(){
				@Override
				public void success(List<RestService.ServiceCategoryBundle> serviceCategoryBundles,
						Response response) {
					// Only the first matching category is used, because break leaves the loop once
					// a fragment is loaded.
					for (RestService.ServiceCategoryBundle b : serviceCategoryBundles){
						if (b.ServiceCategory.name.equals("NCT")){
							BookServiceInputFragment serviceInputFragment = new BookServiceInputFragment();
							Bundle args = new Bundle();
							// The booking form receives the category id under the
							// "service_category_id" argument key.
							args.putString("service_category_id", b.ServiceCategory.id);
							serviceInputFragment.setArguments(args);
							loadFragment(R.id.fragment_container, serviceInputFragment, true);
							break;
						}
					}
				}
				
				@Override
				public void failure(RetrofitError retrofitError) {
					// instance is used because this here is the Callback, not a Context.
					new AlertDialog.Builder(instance).setTitle("Error")
							.setMessage(getResources().getString(R.string.connection_error))
							.setPositiveButton("Ok", null).create().show();
				}
				
			});
			break;
		case R.string.feature_book_service:
			loadFragment(R.id.fragment_container,
					new BookServiceServiceCategoryFragment(), true);
			break;
		case R.string.feature_dailycheck:
			clearBackStack();
			loadFragment(R.id.fragment_container,
					new DailyCheckDescriptionFragment(), true);
			break;
		case R.string.feature_driving_conditions:
			loadFragment(R.id.fragment_container, new WeatherFragment(), true);
			break;
		case R.string.feature_exleasevehicles:
			clearBackStack();
			loadFragment(R.id.fragment_container, new VehicleCatalogFragment(),
					true);
			break;
		case R.string.feature_help:
			loadFragment(R.id.fragment_container, new HelpFragment(), true);
			break;
		// Home only clears the back stack, which leaves the home composite loaded at startup in
		// view.
		case R.string.feature_home:
			clearBackStack();
			break;
		case R.string.feature_my_bookings:
			loadFragment(R.id.fragment_container, new MyBookingsFragment(),
					true);
			break;
		case R.string.feature_mydetails:
			loadFragment(R.id.fragment_container, new MyDetailsFragment(), true);
			break;
		case R.string.feature_myvehicle:
			clearBackStack();
			VehicleInfoFragment vehicleInfoFragment = new VehicleInfoFragment();
			Bundle bundle = new Bundle();
			// Appending an empty string turns the id into text whatever its type. A current
			// vehicle must already be set, or reading id fails.
			bundle.putString("vehicle_id", AppCore.getInstance()
					.getCurrentVehicle().id
					+ "");
			vehicleInfoFragment.setArguments(bundle);
			loadFragment(R.id.fragment_container, vehicleInfoFragment, true);
			break;
		case R.string.feature_news:
			clearBackStack();
			loadFragment(R.id.fragment_container, new NewsFragment(), true);
			break;
		case R.string.feature_notificatios:
			loadFragment(R.id.fragment_container, new Notifications(), true);
			break;
		case R.string.feature_reportincident:
			clearBackStack();
			// Starts the incident flow: ReportIncidentInput leads to ReportIncidentCapture and
			// then ReportIncidentLast.
			Intent intent = new Intent(this, ReportIncidentInput.class);
			startActivity(intent);
			break;
		case R.string.feature_return_vehicle:
			Intent i = new Intent(this, ReturnVehicle.class);
			startActivity(i);
			break;

		case R.string.feature_switchcar:
			VehicleChooserFragment fragment = new VehicleChooserFragment();
			// Registers this activity so onVehicleSelect receives the chosen vehicle.
			fragment.setVehicleListener(this);
			loadFragment(R.id.fragment_container, fragment, true);
			break;
		case R.string.feature_tools:
			clearBackStack();
			FeaturesFragment featuresFragment = new FeaturesFragment();
			// The tools screen is a FeaturesFragment filled with the tool feature list held by
			// AppCore.
			featuresFragment.addFeatures(AppCore.getInstance()
					.getToolFeatures());
			loadFragment(R.id.fragment_container, featuresFragment, true);
			break;
		}
	}

	public void onEvent(MenuComposite.ExitEvent event) {

		// The isFinishing guard makes a repeated exit event after the first one do nothing.
		// Without it, the wipe would run twice and a second Landing screen would start.
		if (!this.isFinishing()){
			Log.d(TAG, "Exit Event received");
			Intent i = new Intent(getApplicationContext(), Landing.class);
			// The database is cleared, then the stored last user and current vehicle keys are
			// removed, and the in-memory vehicle is set to null, before Landing starts and this
			// activity finishes.
			AppCore.getInstance().getDatabaseHelper().clear();
			AppCore.getInstance()
					.getSharedPreferences().edit()
					.remove(AppCore.LAST_USER_LOGGED).apply();
			AppCore.getInstance()
					.getSharedPreferences().edit()
					.remove(AppCore.CURRENT_VEHICLE).apply();
			AppCore.getInstance().setCurrentVehicle(null);

			startActivity(i);
			finish();
		}
	}

	@Override
	public void onVehicleSelect(Vehicle vehicle) {
		// The chosen vehicle becomes current, and clearing the back stack removes the chooser,
		// returning to the home screen.
		AppCore.getInstance().setCurrentVehicle(vehicle);
		clearBackStack();
	}

}
