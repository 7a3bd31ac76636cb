/*
 * Shows the screen for returning a vehicle: the user takes up to five photos, enters a
 * registration number and a location, and sends everything in one multipart REST call. The photo
 * files live in the shared images list, where index i belongs to pager page i. The camera host
 * writes into that list, each ImageFragment page reads from it through its parent, and makeCall
 * uploads it. The capture flag makes the capture button alternate between opening the camera and
 * taking the picture. The type and the images are written in onSaveInstanceState and read back in
 * onViewCreated, so recreation keeps both.
 */
package ie.calbenor.merrionfleet.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.RestService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ReturnCarCaptureFragment extends NestableFragment {

    @InjectView(R.id.pager)
    ViewPager pager;
    @InjectView(R.id.indicator)
    CirclePageIndicator indicator;
    @InjectView(R.id.accept)
    Button accept;
    @InjectView(R.id.cancel)
    Button cancel;

    @InjectView(R.id.galery_container)
    FrameLayout galeryContainer;
    @InjectView(R.id.capture_button)
    Button captureButton;
    @InjectView(R.id.reg_number)
    TextView regNumber;
    @InjectView(R.id.location)
    TextView location;

    /**
     * False means the next press of the capture button opens the camera; true means the camera is
     * showing and the next press takes the picture.
     */
    private boolean capture;

    /**
     * One injected camera fragment is reused for every shot and is loaded into the gallery
     * container each time the camera opens.
     */
    @Inject
    CameraFragment cameraFragment;

    private String type;
    /**
     * Photo files by page index, so images.get(2) is the photo for page 3; makeCall sends only the
     * first five entries.
     */
    ArrayList<File> images = new ArrayList<File>(5);
    private ImageAdapter imageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_return_vehicle, container, false);
        // The adapter is created here because onViewCreated, which runs next, fills it and
        // attaches it to the pager.
        imageAdapter = new ImageAdapter();

        return view;
    }

    /**
     * Calls containsKey on args directly, so the arguments bundle must not be null; without a
     * "type" key the field keeps its current value.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args.containsKey("type"))
            type = args.getString("type");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored state overrides the value from setArguments. The result is null if the saved
        // bundle has no "type". The images come back with it, and the pager takes the pages the
        // fragment manager made again.
        if(savedInstanceState != null) {
            type = savedInstanceState.getString("type", null);
            images = (ArrayList<File>) savedInstanceState.getSerializable("images");
            if (fragmentManager.getFragments() != null)
                imageAdapter.fragments.addAll(fragmentManager.getFragments());
        }

        // Sets the host every time the view is created, so the camera's save callback reaches this
        // instance's pager and list.
        cameraFragment.setHost(new ReturnCameraHost());

        // There is always at least one page; a new page with no photo shows the vehicle's stored
        // picture.
        if (imageAdapter.getCount() == 0)
            createFragment();
        pager.setAdapter(imageAdapter);
        indicator.setViewPager(pager);

        if(images.size() == 0)
            captureButton.setText("Take Image");

        // Submission needs both fields filled in. With the location empty and the registration
        // filled in, only the location error is set, and the else-if does not pass because the
        // location check fails again.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(location.getText().toString().isEmpty()){
                    location.setError(getResources().getString(R.string.error_empty_field));
                } if (regNumber.getText().toString().isEmpty()) {
                    regNumber.setError(getResources().getString(R.string.error_empty_field));
                } else if (!location.getText().toString().isEmpty()) {
                    // With no photos the user must confirm first; Continue calls makeCall without
                    // hiding the keyboard.
                    if(images.isEmpty()){
                        AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                .setMessage("You didn't take any picture, are you sure you want to continue?")
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        makeCall();
                                    }
                                }).setNegativeButton("Cancel", null).create();
                        dialog.show();
                    }else {

                        InputMethodManager imm = (InputMethodManager)
                                fragmentController.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);
                        makeCall();
                    }
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)
                        fragmentController.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);
                fragmentController.back();
            }
        });

        // Updates the capture button label for the newly selected page, so it matches whether that
        // page already has a photo.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                buttonText();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The first press shows the gallery container and loads the camera into it; the second
        // press takes the picture, and the result arrives later through
        // ReturnCameraHost.saveImage.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                galeryContainer.setVisibility(View.VISIBLE);
                if(capture) {
                    cameraFragment.takePicture();
                    buttonText();
                    capture = false;
                }
                else {
                    captureButton.setText("Capture");
                    fragmentController.loadFragment(R.id.galery_container, cameraFragment, true);
                    capture = true;
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the arguments into the state so their keys survive recreation. The later put
        // makes the current type win over the argument value. The images are kept too.
        outState.putAll(getArguments());
        outState.putString("type", type);
        outState.putSerializable("images", images);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends a page whose "pos" is its index in the list, so page n shows images.get(n) once that
     * photo exists and the vehicle photo until then.
     */
    private void createFragment(){
        ImageFragment fragment = new ImageFragment();

        Bundle b = new Bundle();
        b.putInt("pos", imageAdapter.fragments.size());
        fragment.setArguments(b);

        imageAdapter.fragments.add(fragment);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Labels the button for the current page. For example, with two photos, page 1 shows "Take
     * again" and page 2 shows "Take Image". The button is hidden for positions of 5 or more.
     */
    private void buttonText(){
        final int position = pager.getCurrentItem();
        if(position < 5){
            captureButton.setVisibility(View.VISIBLE);
            if(images.size() > position){
                captureButton.setText("Take again");
            }
            else{
                captureButton.setText("Take Image");
            }
        }else {
            captureButton.setVisibility(View.GONE);
        }
    }

    /**
     * A JSONException is only logged, and the request is still sent with whatever fields were
     * already put into the object.
     */
    private void makeCall(){
        JSONObject json = new JSONObject();
        try {
            json.put("reg_number", regNumber.getText().toString());
            json.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);
            json.put("location", location.getText().toString());
        } catch (JSONException e) {
            Ln.e(e);
        }

        Ln.d("Returning car...");
        // This dialog cannot be dismissed by the user; both callbacks cancel it before doing
        // anything else.
        final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                .setTitle("Loading...")
                .setMessage("Sending petition...")
                .setCancelable(false)
                .create();
        progressDialog.show();

        Ln.d("Images size: " + images.size());

        // The service takes exactly five image parts, and missing ones are passed as null. With
        // three photos, slots 1 to 3 carry files and slots 4 and 5 are null.
        AppCore.getInstance().getRestService().returnCar(new TypedString(json.toString())
                , images.size() >= 1 ? new TypedFile("image/jpeg", images.get(0)) : null
                , images.size() >= 2 ? new TypedFile("image/jpeg", images.get(1)) : null
                , images.size() >= 3 ? new TypedFile("image/jpeg", images.get(2)) : null
                , images.size() >= 4 ? new TypedFile("image/jpeg", images.get(3)) : null
                , images.size() >= 5 ? new TypedFile("image/jpeg", images.get(4)) : null
                , new Callback<RestService.SimpleResponse>() {
            @Override
            public void success(RestService.SimpleResponse simpleResponse, Response response) {

                progressDialog.cancel();

                // The server's success flag decides the outcome even on HTTP success. On success,
                // pressing Ok clears the whole back stack; on error, the user stays on this
                // screen.
                if (simpleResponse.success) {

                    final AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    fragmentController.clearBackStack();
                                }
                            }).setCancelable(false)
                            .setMessage(simpleResponse.message)
                            .setTitle("Success")
                            .create();
                    dialog.show();
                } else {
                    final AlertDialog dialog = new AlertDialog.Builder(fragmentController)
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
                // Says nothing once the screen has been left: no activity shows it.
                if (getActivity() == null)
                    return;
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

    /**
     * The pages are kept in a list held by the adapter, so getItem returns the stored instances
     * instead of building new ones, and restored fragments can be added to the list directly.
     */
    private class ImageAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public ImageAdapter() {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * A public static class, so the fragment manager can make it again when the activity is
     * restored. It reads the images of the return fragment whose pager holds it.
     */
    @SuppressLint("ValidFragment")
    public static class ImageFragment extends Fragment {
        private ImageView imageView;
        /**
         * A value of -1 means no index was given, which falls through to the vehicle's stored
         * photo.
         */
        int pos = -1;

        public ImageFragment() {
        }

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            if(args.containsKey("pos"))
                pos = args.getInt("pos");

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_image, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            imageView = (ImageView) view.findViewById(R.id.image);

            // A saved position takes precedence over the one from the arguments.
            if (savedInstanceState != null && savedInstanceState.containsKey("pos"))
                pos = savedInstanceState.getInt("pos");
            
            // This page must be hosted as a child of ReturnCarCaptureFragment, or the cast fails.
            List<File> images = ((ReturnCarCaptureFragment) getParentFragment()).images;
            // With two photos, pos 1 shows the second file; pos 2 or -1 shows the current
            // vehicle's photo_url with the default car drawable as placeholder.
            if(pos > -1 && pos < images.size()){
                Picasso.with(getActivity()).load(images.get(pos)).skipMemoryCache().fit().centerCrop().into(imageView);
            }else {
                Picasso.with(getActivity())
                        .load(AppCore.getInstance().getCurrentVehicle().photo_url)
                        .placeholder(R.drawable.default_car)
                        .skipMemoryCache()
                        .fit()
                        .centerCrop()
                        .into(imageView);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("pos", pos);
        }
    }


    /**
     * Connects the camera library to this screen: it picks the focus mode and records each saved
     * photo into the list and the pager.
     */
    private class ReturnCameraHost extends SimpleCameraHost{

        public ReturnCameraHost() {
            super(fragmentController);
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
            // Prefers continuous-picture focus, falls back to auto focus, and keeps the camera's
            // default when neither is supported or the list is null.
            List<String> modes = parameters.getSupportedFocusModes();

            if (modes != null) {
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            return parameters;
        }
        @Override
        public void saveImage(PictureTransaction xact, byte[] image) {
            // The superclass writes the photo; the list and view changes after it are posted to
            // the UI thread through runOnUiThread.
            super.saveImage(xact, image);
            fragmentController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pops the camera fragment so that the pager is visible again.
                    fragmentController.back();
                    final int position = pager.getCurrentItem();
                    // Replace the photo on the current page, or append a new one and open the next empty page
                    if( images.size() > position){
                        images.set(position, getPhotoPath());
                    }else {

                        images.add(getPhotoPath());
                        // A new page is added only when the photo was appended for the page that
                        // was showing and fewer than five pages exist. For example, a first photo
                        // on page 0 gives size 1, so position 0 equals 0 and page 1 is created. A
                        // photo on page 4 adds no page.
                        if(position < 4 && position == images.size() - 1)
                            createFragment();
                    }

                    // Loads straight into the current page's existing view, since that page is
                    // already on screen and will not run onViewCreated again.
                    ImageView imageView = (ImageView) imageAdapter.getItem(position).getView().findViewById(R.id.image);
                    Picasso.with(fragmentController).load(images.get(position)).fit().centerCrop().into(imageView);

                    imageAdapter.notifyDataSetChanged();

                    // Refreshes the label so the current page now reads "Take again".
                    buttonText();
                }
            });
        }

    }
}
