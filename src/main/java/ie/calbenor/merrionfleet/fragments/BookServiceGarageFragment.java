/*
 * Collects a garage for a booking whose service, preferred date, time and comments arrive through
 * setArguments or the saved state, then sends the booking to the server. Connecting the location
 * client in onStart triggers onConnected, which requests the garages; GarageCallback sorts them
 * and fills both the full garages list and the adapter. The adapter keeps map markers in step with
 * its rows, and markerMap links each marker title back to its garage. A list tap, a marker info
 * window tap and the custom garage dialog all end in onSelectGarage, which confirms and posts the
 * booking.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Garage;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Lets the user pick a garage for the service booking from a list and map, or suggest one of their
 * own. It loads the garages once the location client connects, and the list and map are ordered
 * and centred on the device's last known location, when there is one.
 */
public class BookServiceGarageFragment extends NestableFragment
                                        implements  GoogleApiClient.ConnectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener,
                                                    LocationListener {
    /**
     * Full set of loaded garages, kept apart from the adapter so the search filter can rebuild the
     * shown rows from it after narrowing them.
     */
    ArrayList<Garage> garages;

    SupportMapFragment mapFragment;

    /**
     * Maps a marker title (the garage name) to its garage so an info window tap can find the id; a
     * later garage with the same name replaces the earlier entry.
     */
    @Inject private HashMap<String, Garage> markerMap;

    @InjectView(R.id.garage_list) ListView garageList;
    CustomAdapter adapter;
    @InjectView(R.id.addCustom) View addCustom;

    /**
     * Built in onCreateView and connected and disconnected in onStart and onStop; the garage
     * request and the distance sort both read the last location through it.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Booking details filled by setArguments and the saved state, then copied into the request
     * body in onSelectGarage.
     */
    private String serviceId;
    private String preferredDate;
    private String preferredTime;
    private String comments;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment never gets onCreateOptionsMenu, so the search field would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Each change of the query text refilters the list and the map markers.
        searchView.setOnQueryTextListener(new SearchListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the details only when the saved state holds the service key; otherwise the
        // values already set by setArguments stay.
        if (savedInstanceState != null && savedInstanceState.containsKey("service_id")) {
            serviceId = savedInstanceState.getString("service_id");
            preferredDate = savedInstanceState.getString("preferred_date");
            preferredTime = savedInstanceState.getString("preferred_time");
            comments = savedInstanceState.getString("comments");
        }
        adapter = new CustomAdapter();
        garages = new ArrayList<>();
        mapFragment = new SupportMapFragment();
        // Only built here; the connection is opened in onStart, so nothing is loaded before the
        // fragment starts.
        mGoogleApiClient = new GoogleApiClient.Builder(fragmentController)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        return inflater.inflate(R.layout.fragment_garages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        garageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List rows index into the adapter, not into garages, because a search may have
                // filtered the rows.
                Garage garage = adapter.getItem(position);
                onSelectGarage(garage.id, null, null);
            }
        });

        addCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Name and address fields for a garage that is not in the list.
                View view = getLayoutInflater(null).inflate(R.layout.custom_garage_input, null, false);
                final EditText garageName = (EditText) view.findViewById(R.id.garage_name);
                final EditText garageAddress = (EditText) view.findViewById(R.id.garage_address);
                AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // A custom garage has no id, so the request carries the name and
                                // address instead.
                                onSelectGarage(null, garageName.getText().toString(), garageAddress.getText().toString());
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setTitle("Suggest alternative garage.")
                        .create();
                dialog.setView(view);
                dialog.show();
            }
        });

        // The map fragment must be attached before the adapter adds garages, because each add
        // places a marker on its map.
        loadFragment(R.id.map_container, mapFragment, false);
        garageList.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Ln.d("Trying to get access to location services.");
        // Connecting leads to onConnected, which starts the garage request.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        Ln.d("Disconecting from location services.");
        // Paired with the connect in onStart; each new start reconnects and so loads the garages
        // again.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Not cancelable, so the user waits until GarageCallback closes it on success or failure.
        AlertDialog loadingDialog = new AlertDialog.Builder(getActivity())
                .setMessage("Loading...")
                .setCancelable(false)
                .create();
        loadingDialog.show();

        // With a service id the server returns the garages for that service; without one it
        // returns the NCT garages.
        if (serviceId != null) {
            AppCore.getInstance().getRestService().getGarages(serviceId, new GarageCallback(loadingDialog));
        } else {
            AppCore.getInstance().getRestService().getNCTGarages(new GarageCallback(loadingDialog));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged, so no garages are requested and the list stays
        // empty.
        Ln.v(connectionResult);
    }

    /**
     * Keeps the map in step with the list: each added garage gets a marker and clearing the rows
     * also clears the map.
     */
    private class CustomAdapter extends ArrayAdapter<Garage> {
        @Inject LayoutInflater inflater;

        public CustomAdapter() {
            super(fragmentController, R.layout.row_basic);
            // Fills the injected inflater field used by getView; views are skipped since the
            // adapter has none.
            RoboGuice.getInjector(fragmentController).injectMembersWithoutViews(this);
        }

        @Override
        public void add(Garage garage) {
            super.add(garage);
            MarkerOptions op = new MarkerOptions();
            op.title(garage.name);
            op.position(new LatLng(garage.latitude, garage.longitude));
            // The marker is placed on the map as the row is added, so rows and markers share one
            // order of adds and removals.
            mapFragment.getMap().addMarker(op);
            // The key is the marker title, which is what onInfoWindowClick receives back from the
            // marker.
            markerMap.put(op.getTitle(), garage);
        }

        @Override
        public void clear() {
            super.clear();
            // Removes all markers, including those of garages that the next adds will put back.
            mapFragment.getMap().clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list hands one in, inflating only on the first use.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_basic, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(getItem(position).name);
            return convertView;
        }
    }

    /**
     * Shows a confirmation; on Book it builds the request body from the stored details and the
     * chosen garage, sends it, and reports the server reply. Pass either a garage id with null
     * custom fields, or a null id with a custom name and address.
     */
    private void onSelectGarage(final String garageId, final String customGarageName, final String customGarageAddress) {
        AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                .setTitle("Book a service")
                .setMessage("Are you sure you want to book the service on this Garage?")
                .setPositiveButton("Book", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject json = new JSONObject();
                        try {
                            User u = AppCore.getInstance().getCurrentUser();
                            Vehicle currentVehicle = AppCore.getInstance().getCurrentVehicle();
                            // The key spellings here are what the request body carries and are
                            // kept as written.
                            json.put("prefered_time", preferredTime);
                            json.put("prefered_date", preferredDate);
                            json.put("comments", comments);

                            // Only the custom dialog passes a name, so list and map picks send no
                            // custom garage object.
                            if (customGarageName != null) {
                                json.put("custom_garage", new JSONObject().put("name", customGarageName).put("location", customGarageAddress));
                            }

                            // With org.json a null value removes the key, so a custom garage
                            // request has no garage id, and a null vehicle or user leaves out the
                            // registration or driver key.
                            json.put("garage_id", garageId);
                            json.put("service_id", serviceId);
                            json.put("reg_number", currentVehicle != null ? currentVehicle.Reg_Number : null);
                            json.put("driver_id", u != null ? u.Driver_ID : null);
                        } catch (JSONException e) {
                            Ln.e(e);
                        } catch (NullPointerException ex) {
                            Ln.e(ex);
                        }

                        // Not cancelable, so the user cannot act again until the reply or failure
                        // arrives.
                        final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                                .setTitle("Loading...")
                                .setMessage("Sending request...")
                                .setCancelable(false)
                                .create();
                        progressDialog.show();

                        AppCore.getInstance().getRestService().bookService(json.toString(), new Callback<RestService.SimpleResponse>() {
                            @Override
                            public void success(RestService.SimpleResponse simpleResponse, Response response) {
                                progressDialog.cancel();
                                // The server's flag decides between success and error, and its
                                // message is shown in both cases.
                                if (simpleResponse.success) {
                                    AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // After a successful booking, OK leaves the whole
                                                    // booking flow by clearing the back stack.
                                                    fragmentController.clearBackStack();
                                                }
                                            })
                                            .setCancelable(false)
                                            .setMessage(simpleResponse.message)
                                            .setTitle("Success")
                                            .create();
                                    dialog.show();
                                } else {
                                    AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                            .setPositiveButton("Ok", null)
                                            .setCancelable(false)
                                            .setMessage(simpleResponse.message)
                                            .setTitle("Error")
                                            .create();
                                    dialog.show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                progressDialog.cancel();
                                // Detached meanwhile (e.g. the screen turned): no screen to show it on.
                                if (!isAdded()) return;
                                // A transport failure shows the app's own connection error text
                                // rather than any server message.
                                AlertDialog alertDialog = new AlertDialog.Builder(fragmentController)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", null)
                                        .setTitle("Error")
                                        .setMessage(getResources().getString(R.string.connection_error))
                                        .create();
                                alertDialog.show();
                                Ln.d(retrofitError);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Each detail is set only when its key is present, so a bundle missing a key keeps the
        // earlier value.
        if (args.containsKey("service_id")) {
            serviceId = args.getString("service_id");
        }

        if (args.containsKey("preferred_time")) {
            preferredTime = args.getString("preferred_time");
        }

        if (args.containsKey("preferred_date")) {
            preferredDate = args.getString("preferred_date");
        }

        if (args.containsKey("comments")) {
            comments = args.getString("comments");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreateView checks, with the service key as the sign
        // that saved details exist.
        outState.putString("service_id", serviceId);
        outState.putString("preferred_time", preferredTime);
        outState.putString("preferred_date", preferredDate);
        outState.putString("comments", comments);
    }

    private class SearchListener implements android.widget.SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Clearing the adapter also clears the map, so only matching garages keep markers;
            // markerMap entries are not removed.
            adapter.clear();
            for(Garage g : garages) {
                // Case-insensitive substring match; an empty query matches every name, so clearing
                // the search restores all garages.
                if(g.name.toLowerCase().contains(s.toLowerCase())) {
                    adapter.add(g);
                }
            }
            // Returning false leaves the search view's default handling in place.
            return false;
        }
    }

    /**
     * Handles the garage list reply and owns the loading dialog shown in onConnected, closing it
     * on either outcome.
     */
    private class GarageCallback implements Callback<List<RestService.GarageBundleResponse>> {
        AlertDialog loadingDialog;
        public GarageCallback(AlertDialog loadingDialog) {
            this.loadingDialog = loadingDialog;
        }

        @Override
        public void success(List<RestService.GarageBundleResponse> garageBundleResponses, Response response) {
            loadingDialog.cancel();
            // Sorts the reply in place, nearest first, before filling the list, so rows and
            // markers follow distance order.
            Collections.sort(garageBundleResponses, new GarageBundleComparator());

            // Shows the device position on the map alongside the garage markers.
            mapFragment.getMap().setMyLocationEnabled(true);
            mapFragment.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The title links back to the garage through markerMap, so the marker title
                    // and the map key must stay the same.
                    onSelectGarage(markerMap.get(marker.getTitle()).id, null, null);
                }
            });

            // This runs inside the callback started from onConnected, so the location client is
            // already connected when the last location is read.
            // Without a known location (no fix yet, or location off) the camera stays where it is.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(13)
                        .build();

                mapFragment.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            // Both are cleared before refilling, so a second load after a restart does not double
            // the rows or markers.
            adapter.clear();
            garages.clear();
            for (RestService.GarageBundleResponse res : garageBundleResponses) {
                garages.add(res.Garage);
                adapter.add(res.Garage);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            loadingDialog.cancel();
            // Detached meanwhile (e.g. the screen turned): the fragment made in its place asks again.
            if (!isAdded()) return;

            AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                    .setTitle("Error")
                    .setCancelable(false)
                    .setMessage(getResources().getString(R.string.connection_error))
                    .setPositiveButton("Ok", null)
                    .create();
            dialog.show();
        }
    }

    // Orders garages by distance from the last known device location.
    private class GarageComparator implements Comparator<Garage> {
        /**
         * Reads the last location on every comparison, so a sort uses whatever fix the client
         * holds at that moment.
         */
        @Override
        public int compare(Garage lhs, Garage rhs) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Without a known location the garages keep the server's order.
            if (location == null) return 0;

            Location lhsLocation = new Location("lhs");
            lhsLocation.setLatitude(lhs.latitude);
            lhsLocation.setLongitude(lhs.longitude);

            Location rhsLocation = new Location("lhs");
            rhsLocation.setLatitude(rhs.latitude);
            rhsLocation.setLongitude(rhs.longitude);

            // The metre difference is cut to an int: garages at 1200.7 m and 500.2 m give 700.5,
            // so 700 and the first sorts later; distances less than one metre apart compare as
            // equal.
            return (int) (location.distanceTo(lhsLocation) - location.distanceTo(rhsLocation));
        }
    }

    private class GarageBundleComparator implements Comparator<RestService.GarageBundleResponse> {
        /**
         * The reply items wrap a garage, so this delegates to the distance comparison on the
         * wrapped garages.
         */
        GarageComparator comparator = new GarageComparator();
        @Override
        public int compare(RestService.GarageBundleResponse lhs, RestService.GarageBundleResponse rhs) {
            return comparator.compare(lhs.Garage, rhs.Garage);
        }
    }
}
