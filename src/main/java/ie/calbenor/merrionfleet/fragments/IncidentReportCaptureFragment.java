/*
 * Collects up to five photos for an incident report in a ViewPager of ImageFragments with a circle
 * indicator, then passes their paths to IncidentReportLast. The capture button alternates between
 * loading the camera fragment into the gallery container and taking a picture. The camera host's
 * saveImage then leaves the camera, stores the file for the current page, and adds a new empty
 * page while fewer than five pages exist. The images list is shared with each ImageFragment, which
 * reads it through its parent fragment, and with the saved instance state, so pages show their
 * photos after re-creation.
 */
package ie.calbenor.merrionfleet.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class IncidentReportCaptureFragment extends NestableFragment {

    @InjectView(R.id.pager) ViewPager pager;
    @InjectView(R.id.cancel) Button cancel;
    @InjectView(R.id.indicator)
    CirclePageIndicator indicator;
    @InjectView(R.id.accept) Button accept;
    @InjectView(R.id.capture_button) Button captureButton;
    @InjectView(R.id.galery_container) FrameLayout galeryContainer;
    /**
     * One camera fragment is reused for every capture; its host is set again each time the view is
     * made.
     */
    @Inject CameraFragment cameraFragment;

    private ImageAdapter imageAdapter;
    private String type;
    /**
     * Photo files by page: index i holds the photo of page i. Pages stop at five, so it holds at
     * most five.
     */
    ArrayList<File> images = new ArrayList<File>(5);
    /**
     * True while the camera is shown, so the next press takes a picture instead of opening the
     * camera.
     */
    private boolean capture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created with the first view, with no pages; onViewCreated adds the first empty page. A
        // later view (back from IncidentReportLast) keeps it, as the pages and images stay.
        if (imageAdapter == null)
            imageAdapter = new ImageAdapter();
        return inflater.inflate(R.layout.fragment_incident_capture, container, false);
    }

    @Override
    public void setArguments(Bundle bundle){
        super.setArguments(bundle);

        // Only a bundle with type sets it; otherwise type keeps its earlier value.
        if(bundle.containsKey("type")){
            type = bundle.getString("type");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // A restored type replaces the one from the arguments, and is null if it was not saved.
        // The images come back with it, and the pager takes the pages the fragment manager
        // made again.
        if(savedInstanceState != null){
            type = savedInstanceState.getString("type", null);
            images = (ArrayList<File>) savedInstanceState.getSerializable("images");
            if (imageAdapter.getCount() == 0 && fragmentManager.getFragments() != null)
                imageAdapter.fragments.addAll(fragmentManager.getFragments());
        }

        cameraFragment.setHost(new ReportCameraHost());

        // A new fragment starts with one empty page, pos 0, for the first photo.
        if (imageAdapter.getCount() == 0)
            createFragment();

        pager.setAdapter(imageAdapter);
        indicator.setViewPager(pager);

        // With no images the label becomes Take Image; otherwise the layout's label stays until a
        // page change calls buttonText.
        if(images.size() == 0) {
            captureButton.setText("Take Image");
        }

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photos the user must confirm before going on; with photos it goes on at
                // once.
                if(images.isEmpty()){
                    AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                            .setMessage("You didn't take any picture, are you sure you want to continue?")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    loadLastFragment();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create();

                    dialog.show();
                } else {
                    loadLastFragment();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without passing any photos on.
                fragmentController.back();
            }
        });

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int page) {
                // Sets the label to match whether the selected page already has a photo.
                buttonText();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galeryContainer.setVisibility(View.VISIBLE);
                // Second press: the picture arrives later in ReportCameraHost.saveImage, which
                // calls buttonText again once the photo is stored.
                if (capture) {
                    cameraFragment.takePicture();
                    buttonText();
                    capture = false;
                } else {
                    captureButton.setText("Capture");
                    // First press: shows the camera in the gallery container, which saveImage
                    // later leaves by calling back().
                    fragmentController.loadFragment(R.id.galery_container, cameraFragment, true);
                    capture = true;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies all arguments into the saved state next to type and the images. This needs the
        // arguments to be non-null.
        outState.putAll(getArguments());
        outState.putString("type", type);
        outState.putSerializable("images", images);
        super.onSaveInstanceState(outState);
    }

    /**
     * getItem only returns pages already in fragments, which createFragment adds or which are
     * taken from the restored fragment manager.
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
     * The new page's pos is the page count before adding it, so pages get 0, 1, 2 and so on,
     * matching indexes in images.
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
     * Pages 0 to 4 show the button. For example, with two images page 1 says Take again and page 2
     * says Take Image.
     */
    private void buttonText() {
        int position = pager.getCurrentItem();
        if (position < 5){
            captureButton.setVisibility(View.VISIBLE);
            if(images.size() > position){
                captureButton.setText("Take again");
            } else {
                captureButton.setText("Take Image");
            }
        } else {
            captureButton.setVisibility(View.GONE);
        }
    }

    /**
     * A public static class, so the fragment manager can make it again when the activity is
     * restored. It reads the images of the capture fragment whose pager holds it.
     */
    @SuppressLint("ValidFragment")
    public static class ImageFragment extends Fragment{

        private ImageView imageView;

        /**
         * -1 means no position was given; such a page shows the placeholder.
         */
        int pos = -1;

        public ImageFragment() {}

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);

            if(args.containsKey("pos")) {
                pos = args.getInt("pos");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_image, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            imageView = (ImageView) view.findViewById(R.id.image);

            // A saved pos replaces the one from the arguments.
            if(savedInstanceState != null && savedInstanceState.containsKey("pos")){
                pos = savedInstanceState.getInt("pos");
            }

            // Must be a child of an IncidentReportCaptureFragment, or the cast throws
            // ClassCastException.
            List<File> images = ((IncidentReportCaptureFragment) getParentFragment()).images;
            // A page past the stored photos, such as the trailing empty page, shows the
            // placeholder.
            if(pos > -1 && pos < images.size()) {
                // skipMemoryCache makes Picasso read the file, not an earlier cached copy.
                Picasso.with(getActivity()).load(images.get(pos)).skipMemoryCache().fit().centerCrop().into(imageView);
            }else{
                Picasso.with(getActivity()).load(R.drawable.image_placeholder).skipMemoryCache().fit().centerCrop().into(imageView);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("pos", pos);
        }
    }

    private void loadLastFragment() {
        IncidentReportLast fragment = new IncidentReportLast();

        // Starts from a copy of this fragment's arguments, then adds one-based keys: the photo of
        // page 0 becomes image_1, page 1 image_2, and so on.
        Bundle args = new Bundle(getArguments());
        for(int i=0; i < images.size(); i++){
            args.putString("image_" + (i+1), images.get(i).getAbsolutePath());
        }
        // type may be null here if neither the arguments nor the saved state gave one.
        args.putString("type", type);

        fragment.setArguments(args);

        fragmentController.loadFragment(R.id.fragment_container, fragment, true);
    }

    private class ReportCameraHost extends SimpleCameraHost {

        public ReportCameraHost() {
            super(fragmentController);
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters){
            // Prefers continuous picture focus, then auto; if neither is supported the parameters
            // go back unchanged.
            if(parameters != null){
                List<String> focusModes = parameters.getSupportedFocusModes();
                if(focusModes != null){
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
            }
            return parameters;
        }

        @Override
        public void saveImage(PictureTransaction xact, byte[] image) {
            // The library's saveImage writes the file first; the rest runs on the UI thread
            // because it touches views.
            super.saveImage(xact, image);
            fragmentController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Leaves the camera fragment before the pager is updated.
                    fragmentController.back();

                    int position = pager.getCurrentItem();
                    // Example: on page 1 with two images, the photo replaces images[1]; on page 2
                    // with two images, it is appended as images[2] and page 3 is created.
                    if (images.size() > position) {
                        images.set(position, getPhotoPath());
                    } else {
                        images.add(getPhotoPath());
                        // No page is added after page 4, which caps the pager at five pages.
                        if (position < 4) {
                            // A page is added only when the append put the photo at this page's
                            // index, so the new empty page follows the last photo.
                            if (position == images.size() - 1) {
                                createFragment();
                            }
                        }
                    }
                    // Draws the photo straight into the shown page's view; this needs that page's
                    // view to exist.
                    ImageView imageView = (ImageView) imageAdapter.getItem(position).getView().findViewById(R.id.image);
                    Picasso.with(fragmentController).load(images.get(position)).fit().centerCrop().into(imageView);
                    // Then updates the pager and the button label for the current page.
                    imageAdapter.notifyDataSetChanged();
                    buttonText();
                }
            });
        }
    }
}
