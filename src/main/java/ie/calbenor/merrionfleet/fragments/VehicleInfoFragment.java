/*
 * Shows the details of one vehicle fetched from the REST service. Depending on a mode flag, it
 * lets the user either change the recorded mileage or register interest in the vehicle. The
 * vehicle id arrives through setArguments or the saved state, and onViewCreated wires the click
 * handlers before it starts getCarDetails. The success callback of getCarDetails fills the text
 * views, loads a blurred and a circular photo with Picasso, and builds a paged gallery of the
 * available side images out of ImageFragment pages held by the Galery adapter. Each network action
 * shows a non-cancellable progress dialog, which its callbacks dismiss before showing the server's
 * message or a connection error.
 */
package ie.calbenor.merrionfleet.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v8.renderscript.RenderScript;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ie.calbenor.android.extras.picasso.BlurTransformation;
import ie.calbenor.android.extras.picasso.CircleTransformation;
import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class VehicleInfoFragment extends NestableFragment {


    @InjectView(R.id.pager)
    ViewPager pager;
    @InjectView(R.id.indicator)
    CirclePageIndicator indicator;
    @InjectView(R.id.galery_container)
    View galeryContainer;
    @InjectView(R.id.background_image)
    ImageView backgroundImage;
    @InjectView(R.id.circular_image)
    ImageView circularImage;
    @InjectView(R.id.text_info_1)
    TextView brandAndModel;
    @InjectView(R.id.text_info_2)
    TextView regId;
    @InjectView(R.id.derivative)
    TextView derivative;
    @InjectView(R.id.model)
    TextView model;
    @InjectView(R.id.make)
    TextView make;
    @InjectView(R.id.reg_number)
    TextView regNumber;
    @InjectView(R.id.reg_date)
    TextView regDate;
    @InjectView(R.id.color)
    TextView color;
    @InjectView(R.id.mileage)
    TextView mileage;
    @InjectView(R.id.transmission)
    TextView transmission;
    @InjectView(R.id.tax)
    TextView tax;
    @InjectView(R.id.notes)
    TextView notes;
    @InjectView(R.id.reg_date_container)
    View regDateContainer;
    @InjectView(R.id.editMileage)
    View editMileage;
    @InjectView(R.id.interested_button)
    Button button;
    @InjectView(R.id.notes_container)
    View notesContainer;
    /**
     * Set only by the success callback of getCarDetails, so it stays null until the details
     * arrive, which is why the interest button and onSaveInstanceState check it.
     */
    private Vehicle vehicle;
    /**
     * Id handed to getCarDetails; it comes from the "vehicle_id" argument or, after recreation,
     * from the saved state.
     */
    private String vehicleId;
    /**
     * When true, onViewCreated hides the mileage editor and shows the interest button; the default
     * false leaves the screen in mileage-editing mode.
     */
    private boolean interested;
    /**
     * Created in onCreateView with fragmentController as context and passed to each
     * BlurTransformation built for the background photo.
     */
    private RenderScript rs;

    /**
     * This is read only in onViewCreated, so it must be set before the view is created. Setting it
     * later does not show the interest button. It is kept in the saved state.
     */
    public void setInterested(boolean interested) {
        this.interested = interested;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before inflation so it already exists when getCarDetails answers and the blurred
        // image is requested; each new view gets a new one.
        rs = RenderScript.create(fragmentController);
        return inflater.inflate(R.layout.fragment_vehicleinfo, container, false);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Only a bundle containing "vehicle_id" sets the id; any other bundle leaves the previous
        // value, which is null on a new fragment.
        if(args.containsKey("vehicle_id"))
            vehicleId = args.getString("vehicle_id");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved id takes precedence over the one from the arguments, and the saved mode comes
        // back with it.
        if(savedInstanceState != null) {
            vehicleId = savedInstanceState.getString("vehicle_id");
            interested = savedInstanceState.getBoolean("interested");
        }

        editMileage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh EditText prefilled with the label's current text;
                // TYPE_CLASS_NUMBER brings up a numeric keyboard.
                final EditText editText = new EditText(fragmentController);
                editText.setHint("Mileage");
                editText.setText(mileage.getText());
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                        .setTitle("Edit Mileage")
                        .setMessage("Introduce your current mileage:")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Non-cancellable so the user waits for the reply; both callbacks
                                // cancel it before doing anything else.
                                final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController).setTitle("Loading...").setMessage("Sending petition...").setCancelable(false).create();
                                progressDialog.show();
                                JSONObject json = new JSONObject();

                                try {
                                    // The typed text is sent as it is.
                                    json.put("mileage", editText.getText().toString());
                                    // The registration is taken from AppCore's current vehicle,
                                    // not from the vehicle field loaded on this screen, and the
                                    // driver from AppCore's current user.
                                    json.put("reg_number", AppCore.getInstance().getCurrentVehicle().Reg_Number);
                                    json.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);
                                } catch (JSONException e) {
                                }
                                // The body is the JSON as a string; typing 45000 sends
                                // "mileage":"45000" as text, next to reg_number and driver_id. The
                                // reply's success flag picks between a Success and an Error
                                // dialog, each showing the server's message.
                                AppCore.getInstance().getRestService().changeMileage(json.toString(), new Callback<RestService.SimpleResponse>() {
                                    @Override
                                    public void success(RestService.SimpleResponse simpleResponse, Response response) {
                                        progressDialog.cancel();
                                        if (simpleResponse.success) {
                                            // The label shows the new mileage once the server has stored it.
                                            mileage.setText(editText.getText());
                                            AlertDialog dialog = new AlertDialog.Builder(fragmentController).setPositiveButton("Ok", null).setCancelable(false).setMessage(simpleResponse.message).setTitle("Success").create();
                                            dialog.show();
                                        } else {
                                            // A negative reply leaves the mileage label unchanged.
                                            AlertDialog dialog = new AlertDialog.Builder(fragmentController).setPositiveButton("Ok", null).setCancelable(false).setMessage(simpleResponse.message).setTitle("Error").create();
                                            dialog.show();
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        progressDialog.cancel();
                                        // Says nothing once the screen has been left: no activity shows it.
                                        if (getActivity() == null)
                                            return;
                                        AlertDialog alertDialog = new AlertDialog.Builder(fragmentController).setCancelable(false).setPositiveButton("Ok", null).setTitle("Error").setMessage(getResources().getString(R.string.connection_error)).create();
                                        alertDialog.show();
                                        Ln.d(retrofitError);
                                    }
                                });
                            }
                        })
                        .create();

                // setView is applied to the already built dialog before show, which places the
                // EditText between the message and the buttons.
                dialog.setView(editText);
                dialog.show();
            }
        });

        // Only in this mode is the button made visible and given a listener; otherwise it keeps
        // its layout visibility and editMileage stays clickable.
        if(interested){
            editMileage.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // vehicle is assigned only when getCarDetails succeeds, so a tap before that
                    // sends nothing.
                    if (vehicle == null)
                        return;
                    // Unlike the mileage request, the registration here is that of the vehicle
                    // loaded on this screen.
                    String driverId = AppCore.getInstance().getCurrentUser().Driver_ID;
                    JSONObject json = new JSONObject();
                    try{
                        json.put("driver_id", driverId);
                        json.put("reg_number", vehicle.Reg_Number);
                    }catch (JSONException e){
                        Ln.e(e);
                    }
                    final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController).setTitle("Loading...").setMessage("Contacting merrion...").setCancelable(false).create();
                    progressDialog.show();
                    // On success the Ok button clears the fragment controller's back stack and so
                    // leaves this screen; on a negative reply the dialog only closes and the user
                    // stays here.
                    AppCore.getInstance().getRestService().manifestInterest(json.toString(), new Callback<RestService.SimpleResponse>() {
                        @Override
                        public void success(RestService.SimpleResponse simpleResponse, Response response) {
                            progressDialog.cancel();
                            if(simpleResponse.success){
                                AlertDialog dialog = new AlertDialog.Builder(fragmentController).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fragmentController.clearBackStack();
                                    }
                                }).setCancelable(false).setMessage(simpleResponse.message).setTitle("Success").create();
                                dialog.show();
                            }else {
                                AlertDialog dialog = new AlertDialog.Builder(fragmentController).setPositiveButton("Ok", null).setCancelable(false).setMessage(simpleResponse.message).setTitle("Error").create();
                                dialog.show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            progressDialog.cancel();
                            if (getActivity() == null)
                                return;
                            AlertDialog alertDialog = new AlertDialog.Builder(fragmentController).setCancelable(false).setPositiveButton("Ok", null).setTitle("Error").setMessage(getResources().getString(R.string.connection_error)).create();
                            alertDialog.show();
                            Ln.d(retrofitError);
                        }
                    });
                }
            });
        }

        // The request runs on every view creation, including after recreation; until it answers,
        // the views keep their layout defaults and vehicle stays null.
        AppCore.getInstance().getRestService().getCarDetails(vehicleId, new Callback<RestService.VehicleBundleResponse>() {
            @Override
            public void success(RestService.VehicleBundleResponse vehicleBundleResponse, Response response) {
                // A response without vehicle information falls back to AppCore's current vehicle,
                // so the screen still shows a vehicle.
                vehicle = vehicleBundleResponse.MFMWEBVehicleInformation;
                if (vehicle == null) {
                    vehicle = AppCore.getInstance().getCurrentVehicle();
                }

                // With no photo_url, the front angle image is used as the main photo.
                if (vehicle.photo_url == null) {
                    vehicle.photo_url = vehicle.Front_Angle_Image;
                }
                vehicle.photo_url = vehicle.photo_url != null && vehicle.photo_url.startsWith("http") ? vehicle.photo_url : "http://" + vehicle.photo_url;
                derivative.setText(vehicle.Derivative);
                model.setText(vehicle.Model);
                make.setText(vehicle.Make);
                regNumber.setText(vehicle.Reg_Number);
                regDate.setText(vehicle.Registration_Date);
                color.setText(vehicle.Exterior_Color);
                // Appending "" turns the value into its string form, so setText receives text.
                mileage.setText(vehicle.Mileage + "");
                transmission.setText(vehicle.Transmission_Type);
                tax.setText(vehicle.Road_Tax + "");
                // Notes appear only when non-empty; null or an empty string hides the whole notes
                // container.
                if(vehicle.Additional_Notes != null && !vehicle.Additional_Notes.isEmpty()){
                    notes.setText(vehicle.Additional_Notes);
                }else{
                    notesContainer.setVisibility(View.GONE);
                }
                // Both requests load the same URL. The background uses the default car drawable as
                // placeholder and error image and is blurred through rs with 25.0F, while the
                // circular image has no placeholder.
                Picasso.with(fragmentController)
                        .load(vehicle.photo_url)
                        .fit()
                        .placeholder(R.drawable.default_car)
                        .error(R.drawable.default_car)
                        .centerCrop()
                        .transform(new BlurTransformation(rs, 25.0F))
                        .into(backgroundImage);

                Picasso.with(fragmentController)
                        .load(vehicle.photo_url)
                        .fit()
                        .centerCrop()
                        .transform(new CircleTransformation())
                        .into(circularImage);
                brandAndModel.setText(vehicle.Make + " " + vehicle.Model);
                regId.setText(vehicle.Reg_Number);

                // A new adapter is set each time details arrive, and pages are appended in a fixed
                // order: front, front angle, right hand side, back, back angle, left hand side.
                // With only Front_Image and Back_Image set, page 0 is the front, page 1 the back,
                // and the indicator shows two dots. The container becomes visible with the first
                // non-null image; with all six null it keeps its layout visibility.
                Galery galery = new Galery();
                pager.setAdapter(galery);
                indicator.setViewPager(pager);
                if (vehicle.Front_Image != null) {
                    galeryContainer.setVisibility(View.VISIBLE);
                    galery.images.add(getImageFragment(vehicle.Front_Image));
                    // Notifying after each add keeps the pager's count in step with the list.
                    galery.notifyDataSetChanged();
                }
                if (vehicle.Front_Angle_Image != null) {
                    galeryContainer.setVisibility(View.VISIBLE);
                    galery.images.add(getImageFragment(vehicle.Front_Angle_Image));
                    galery.notifyDataSetChanged();
                }
                if (vehicle.Right_Handside_Image != null) {
                    galeryContainer.setVisibility(View.VISIBLE);
                    galery.images.add(getImageFragment(vehicle.Right_Handside_Image));
                    galery.notifyDataSetChanged();
                }
                if (vehicle.Back_Image != null) {
                    galeryContainer.setVisibility(View.VISIBLE);
                    galery.images.add(getImageFragment(vehicle.Back_Image));
                    galery.notifyDataSetChanged();
                }

                if (vehicle.Back_Angle_Image != null) {
                    galeryContainer.setVisibility(View.VISIBLE);
                    galery.images.add(getImageFragment(vehicle.Back_Angle_Image));
                    galery.notifyDataSetChanged();
                }

                if (vehicle.Left_Handside_Image != null) {
                    galeryContainer.setVisibility(View.VISIBLE);
                    galery.images.add(getImageFragment(vehicle.Left_Handside_Image));
                    galery.notifyDataSetChanged();
                }

            }

            // A failed load leaves the views with their layout defaults and says so, unless the
            // screen has been left.
            @Override
            public void failure(RetrofitError retrofitError) {
                if (getActivity() != null)
                    new AlertDialog.Builder(fragmentController).setCancelable(false).setPositiveButton("Ok", null).setTitle("Error").setMessage(getResources().getString(R.string.connection_error)).create().show();
            }
        });
    }

    /**
     * Passes the URL through the arguments bundle under "image_url", the key
     * ImageFragment.setArguments reads.
     */
    private Fragment getImageFragment(String imageUrl) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("image_url", imageUrl);
        imageFragment.setArguments(bundle);
        return imageFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The vehicle may not have been loaded yet
        outState.putString("vehicle_id", vehicle != null ? vehicle.id : vehicleId);
        // Keys match those read back in onViewCreated, so a recreated screen keeps its mode.
        outState.putBoolean("interested", interested);
    }

    /**
     * A public static class, so the fragment manager can make it again when the activity is
     * restored. It reaches the activity through getActivity().
     */
    @SuppressLint("ValidFragment")
    public static class ImageFragment extends Fragment {
        /**
         * URL from the "image_url" argument; it is also written to and read from the saved state.
         */
        String imageUrl;
        private ImageView imageView;

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            if(args.containsKey("image_url"))
                imageUrl = args.getString("image_url");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_image, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            imageView = (ImageView) view.findViewById(R.id.image);
            // A restored page gets its arguments back without setArguments, so its URL comes from
            // the saved state.
            if (savedInstanceState != null)
                imageUrl = savedInstanceState.getString("image_url");
            // The scheme prefix follows the same rule as the main photo; skipMemoryCache makes
            // Picasso neither look up nor store this image in its memory cache, so every page view
            // decodes it again.
            Picasso.with(getActivity()).load(imageUrl.startsWith("http")? imageUrl : "http://" + imageUrl).skipMemoryCache().fit().centerCrop().into(imageView);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved under the same key that onViewCreated reads back.
            outState.putString("image_url", imageUrl);
        }
    }

    /**
     * Not static, so its constructor can pass the enclosing fragment's fragmentManager.
     * FragmentPagerAdapter asks getItem only for positions it has no fragment for yet.
     */
    private class Galery extends FragmentPagerAdapter {

        /**
         * Filled by the getCarDetails callback in page order; getCount reads its size, so each
         * notifyDataSetChanged picks up the addition.
         */
        ArrayList<Fragment> images = new ArrayList<>();

        public Galery() {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to size minus one, since the pager asks for no more pages than
            // getCount reports.
            return images.get(position);
        }

        @Override
        public int getCount() {
            return images.size();
        }
    }


}
