/*
 * Handles returning a vehicle. The driver types a registration and a location and can take up to
 * five photos with the camera app. The photos are saved in the public Pictures directory and shown
 * in a pager with a circle indicator. Accept checks the fields and uploads a JSON part plus the
 * photos through returnCar. The pics list is the same instance the pager adapter reads, so after a
 * photo is added, notifying the adapter is enough to show it. currentFilePath holds the file
 * handed to the camera until its result comes back. The list, the pending file and the add flag
 * are written to the saved state and read again in onCreate.
 */
package ie.calbenor.merrionfleet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.RestService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ReturnVehicle extends RoboFragmentActivity {

    @InjectView(R.id.location) EditText location;
    @InjectView(R.id.reg_number) EditText regNumber;
    @InjectView(R.id.accept) Button accept;
    @InjectView(R.id.cancel) Button cancel;
    @InjectView(R.id.capture_button) Button capture;
    /**
     * Pager of taken photos; its container is made visible once the first photo arrives.
     */
    @InjectView(R.id.pager) ViewPager galery;
    @InjectView(R.id.galery_container) View galeryContainer;
    @InjectView(R.id.indicator) CirclePageIndicator indicator;

    /**
     * The output file passed to the camera; onActivityResult reads it back, because the result
     * intent is not used to find the photo.
     */
    private File currentFilePath = null;
    /**
     * Shared by reference with PictureAdapter; its order matches the image slots sent in makeCall.
     */
    private ArrayList<File> pics;
    private Context context;
    /**
     * Set on each capture press; in onActivityResult it chooses to append the new photo to the
     * list.
     */
    private boolean add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.fragment_return_vehicle);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));

        // Starts empty, and is replaced by the saved list when there is saved state.
        pics = new ArrayList<>();
        if(savedInstanceState != null) {
            // the camera app may have been open when the screen was made anew
            pics = (ArrayList<File>) savedInstanceState.getSerializable("pics");
            currentFilePath = (File) savedInstanceState.getSerializable("currentFilePath");
            add = savedInstanceState.getBoolean("add");
        }
        // The adapter is built after restoring, so it wraps the restored list rather than the
        // empty one.
        galery.setAdapter(new PictureAdapter(this,pics));
        indicator.setViewPager(galery);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit of five matches the five image slots in makeCall. The prefix counts
                // existing photos, so the third photo gets the prefix "return_2".
                if(pics.size() < 5) {
                    add = true;
                    takePhoto("return_" + pics.size());
                } else {
                    Toast.makeText(getApplicationContext(),"You can not take more pictures.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location error is set on its own so both fields can show errors on one tap.
                // The chain below sends only when both fields are filled. With both empty, both
                // show errors; with only location empty, only location shows one and nothing is
                // sent.
                if(location.getText().toString().isEmpty()) {
                    location.setError(getResources().getString(R.string.error_empty_field));
                }
                if(regNumber.getText().toString().isEmpty()) {
                    regNumber.setError(getResources().getString(R.string.error_empty_field));
                } else if(location.getText().toString().isEmpty()) {
                    // the location shows its error above: nothing is sent
                } else if(pics.isEmpty()) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setMessage("You didn't take any picture, are you sure you want to continue?")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    makeCall();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create();
                    dialog.show();
                } else {
                    // The keyboard is hidden before sending when there are photos; the confirm
                    // path goes straight to makeCall.
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // hide the keyboard
                    imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);
                    makeCall();
                }


            }
        });
    }

    /**
     * Creates a temp file in the public Pictures directory with the given prefix and a .jpg
     * suffix, and passes its file URI as EXTRA_OUTPUT so the camera writes the full image there.
     * The result comes back with request code 10.
     */
    public void takePhoto(String name) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                photoFile = File.createTempFile(
                        name,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );

            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getApplicationContext(), "The picture could not be saved.", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored before launching, because the file is known only here and is needed when
                // the result arrives.
                currentFilePath = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, 10);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 10 with RESULT_OK is handled, so a cancelled capture leaves the list
        // unchanged.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if(add) {
                pics.add(currentFilePath);
            } else {
                int current = galery.getCurrentItem();
                pics.add(currentFilePath);
                pics.remove(current + 1 );
            }
            // After the first photo, the button text changes and the gallery is shown.
            if(pics.size() > 0) {
                capture.setText("Take another");
                galeryContainer.setVisibility(View.VISIBLE);
            }
            // Tells the pager to read getCount again, so the new photo becomes a page.
            galery.getAdapter().notifyDataSetChanged();
            galery.invalidate();

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated activity still has its photos and knows which file the camera is
        // writing.
        super.onSaveInstanceState(outState);
        outState.putSerializable("pics", pics);
        outState.putSerializable("currentFilePath", currentFilePath);
        outState.putBoolean("add", add);
    }

    /**
     * Builds the return request. The registration comes from the text field rather than from the
     * current vehicle; the driver id comes from the current user.
     */
    private void makeCall(){
        //Sending data
        JSONObject json = new JSONObject();
        try {
            json.put("reg_number",regNumber.getText().toString());
            json.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);
            json.put("location", location.getText().toString());
        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent.
            Ln.e(e);
        }

        Ln.d("Returning car...");
        final AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setTitle("Loading...")
                .setMessage("Sending petition...")
                .setCancelable(false)
                .create();

        progressDialog.show();

        Ln.d("Images size: " + pics.size());

        // Same slot mapping as incident reports: index n fills slot n+1 when present, else null.
        AppCore.getInstance().getRestService().returnCar(new TypedString(json.toString()),
                pics.size() >= 1 ? new TypedFile("image/jpeg",pics.get(0)) : null,
                pics.size() >= 2 ? new TypedFile("image/jpeg",pics.get(1)) : null,
                pics.size() >= 3 ? new TypedFile("image/jpeg",pics.get(2)) : null,
                pics.size() >= 4 ? new TypedFile("image/jpeg",pics.get(3)) : null,
                pics.size() >= 5 ? new TypedFile("image/jpeg",pics.get(4)) : null,
                new Callback<RestService.SimpleResponse>() {
            @Override
            public void success(RestService.SimpleResponse simpleResponse, Response response) {
                progressDialog.cancel();
                // On success, OK simply closes the screen without setting a result.
                if(simpleResponse.success){
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .setMessage(simpleResponse.message)
                            .setTitle("Success")
                            .create();
                    dialog.show();
                } else {
                    // The error dialog leaves the form open so the user can try again.
                    AlertDialog dialog = new AlertDialog.Builder(context)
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
                // On a connection failure the progress dialog closes, a generic error is shown and
                // the error is logged.
                progressDialog.cancel();
                AlertDialog alertDialog = new AlertDialog.Builder(context)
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
     * Pager adapter that shows one photo file per page. Each page's ImageView is also the key
     * object it returns.
     */
    private class PictureAdapter extends PagerAdapter {

        ArrayList<File> pics;
        Context context;

        public PictureAdapter(Context context, ArrayList<File> pics) {
            this.pics = pics;
            this.context = context;
        }

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity check works because instantiateItem returns the view itself as the page
            // key.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView img = new ImageView(context);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(img);
            // Picasso loads the file scaled to the view with a centre crop, and skips the memory
            // cache so each page is read from disk.
            Picasso.with(context).load(pics.get(position)).skipMemoryCache().fit().centerCrop().into(img);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same ImageView that instantiateItem added.
            container.removeView((ImageView) object);
        }
    }


}
