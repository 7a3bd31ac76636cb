/*
 * Shows the vehicle catalogue as a staggered grid of cards. The cards are filled from one REST
 * call made when the view is created. Each card shows make and model, loads its photo on a
 * background task, and scales it to the card's width. Tapping a card opens VehicleInfoFragment for
 * that vehicle's id.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.squareup.picasso.Picasso;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.RoboGuice;

public class VehicleCatalogFragment extends NestableFragment {


    private CustomAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is built in code rather than inflated, and the adapter is attached before the
        // request, so results appear as soon as the callback adds them.
        StaggeredGridView view = new StaggeredGridView(fragmentController);
        adapter = new CustomAdapter();
        view.setAdapter(adapter);
        populateAdapter();
        return view;
    }

    private void populateAdapter() {
        // The loading dialog cannot be dismissed and is cancelled first in both callbacks.
        final AlertDialog loadingDialog = new AlertDialog.Builder(getActivity()).setMessage("Loading...").setCancelable(false).create();
        loadingDialog.show();
        AppCore.getInstance().getRestService().getVehicleCatalog(new Callback<List<RestService.VehicleBundleResponse>>() {
            @Override
            public void success(List<RestService.VehicleBundleResponse> vehicleBundleResponses, Response response) {
                loadingDialog.cancel();
                // Clears first so a repeated fetch replaces the cards instead of duplicating them;
                // only the vehicle information of each bundle is kept.
                adapter.clear();
                for (RestService.VehicleBundleResponse vehicleBundle : vehicleBundleResponses) {
                    adapter.add(vehicleBundle.MFMWEBVehicleInformation);
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingDialog.cancel();
                // Says nothing once the screen has been left: it has no activity to show it on.
                if (getActivity() == null)
                    return;
                // Pressing Ok clears the back stack, so the user leaves the catalogue after a
                // failed load.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.connection_error))
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                fragmentController.clearBackStack();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * The inflater is injected by hand in the constructor through RoboGuice's injector, since the
     * injector does not create this adapter.
     */
    private class CustomAdapter extends ArrayAdapter<Vehicle> {

        @Inject
        LayoutInflater inflater;

        public CustomAdapter() {
            super(fragmentController, R.layout.card_layout);
            RoboGuice.getInjector(fragmentController).injectMembersWithoutViews(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new card is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.card_layout, parent, false);

            final ImageView image = (ImageView) view.findViewById(R.id.image);
            final TextView text = (TextView) view.findViewById(R.id.title);
            final Vehicle vehicle = getItem(position);

            if(vehicle.photo_url != null && ! vehicle.photo_url.startsWith("http://") && ! vehicle.photo_url.startsWith("https://"))
                vehicle.photo_url = "http://" + vehicle.photo_url;

            text.setText(vehicle.Make + " " + vehicle.Model);

            // Picasso's get() loads synchronously, so it runs in doInBackground; an IOException
            // leaves the bitmap null, and the card keeps no photo.
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = Picasso.with(getActivity()).load(vehicle.photo_url).get();
                    } catch (IOException e) {
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(final Bitmap bitmap) {
                    // Skips the update when loading failed or the fragment has lost its activity.
                    if(bitmap == null || getActivity() == null || image == null)
                        return;

                    // Scale to the view's width, keeping the bitmap's aspect ratio
                    final int imageWidth = image.getWidth();
                    // For example, an 800×600 bitmap shown in a 400-pixel-wide view gets a height
                    // of 600 × 400 / 800 = 300.
                    final int imageHeight = bitmap.getHeight() * imageWidth / bitmap.getWidth();

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false));
                        }
                    });
                };
            }.execute();

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VehicleInfoFragment fragment = new VehicleInfoFragment();
                    Bundle args = new Bundle();
                    // The id is passed as a string under "vehicle_id".
                    args.putString("vehicle_id", vehicle.id + "");

                    fragment.setArguments(args);
                    fragment.setInterested(true);

                    fragmentController.loadFragment(R.id.fragment_container, fragment, true);
                }
            });


            return view;
        }
    }

}
