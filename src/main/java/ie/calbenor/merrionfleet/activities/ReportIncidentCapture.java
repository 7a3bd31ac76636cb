/*
 * ReportIncidentCapture lets the user take up to five incident photos with the device's camera
 * app, shows them in a swipeable pager with a dot indicator, and passes them on to
 * ReportIncidentLast. Each capture creates a temporary JPEG in the public Pictures directory and
 * remembers it in currentFilePath. When the camera returns, that file joins pics, the list the
 * pager adapter reads. pics, currentFilePath and add are saved with the instance state, so a photo
 * in progress survives the activity being recreated. When ReportIncidentLast reports success, this
 * activity returns OK to ReportIncidentInput and finishes, which closes that screen too.
 */
package ie.calbenor.merrionfleet.activities;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ie.calbenor.merrionfleet.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class ReportIncidentCapture extends RoboFragmentActivity {

	@InjectView(R.id.pager)
	ViewPager galery;
	@InjectView(R.id.indicator)
	CirclePageIndicator indicator;
	@InjectView(R.id.capture_button)
	Button capture;
	@InjectView(R.id.cancel)
	Button cancel;
	@InjectView(R.id.accept)
	Button accept;
	@InjectView(R.id.galery_container)
	View galeryContainer;
	private Context context;


	/**
	 * This is the same list object the PictureAdapter holds, so a change here shows after
	 * notifyDataSetChanged. It is replaced from saved state before the adapter is built.
	 */
	private ArrayList<File> pics;
	/**
	 * The capture button sets this to true, and then the new photo is appended rather than put in
	 * place of the page shown.
	 */
	private boolean add;
	/**
	 * The file the camera was told to write to; it is read when the camera result arrives.
	 */
	private File currentFilePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.blue)));
		setContentView(R.layout.fragment_incident_capture);
		pics = new ArrayList<>();
		if (savedInstanceState != null){
			// The camera app may have been open when the screen was made anew.
			pics = (ArrayList<File>) savedInstanceState.getSerializable("pics");
			currentFilePath = (File) savedInstanceState.getSerializable("currentFilePath");
			add = savedInstanceState.getBoolean("add");
		}
		galery.setAdapter(new PictureAdapter(this, pics));
		indicator.setViewPager(galery);
		
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		capture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Photos are allowed while the count is 0 to 4, so the fifth is named with prefix
				// "incident4"; at five, a toast refuses.
				if (pics.size() < 5){
					add = true;
					// createTempFile adds random characters after the prefix, so reusing a prefix
					// after a replacement does not overwrite an earlier file.
					takePhoto("incident"+pics.size());
				}else{
					Toast.makeText(getApplicationContext(), "You can not take more pictures.", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no photos the user must confirm before moving on; otherwise the next step
				// starts at once.
				if (pics.isEmpty()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
							.setMessage(
									"You didn't take any picture, are you sure you want to continue?")
							.setPositiveButton("Continue", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									makeCall();
								}})
							.setNegativeButton("Cancel", null);
					dialog.create().show();
				} else {
					makeCall();
				}
			}
		});

	}
	public void takePhoto(String name) {
		// If no app can handle image capture, nothing happens and no message is shown.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (intent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go

			File photoFile = null;
			try {
				File storageDir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				// On IOException photoFile stays null, so only the toast appears and no camera is
				// started.
				photoFile = File.createTempFile(name, /* prefix */
						".jpg", /* suffix */
						storageDir /* directory */
				);
			} catch (IOException e) {
				// Error occurred while creating the File
				Toast.makeText(getApplicationContext(), "The picture could not be saved.", Toast.LENGTH_SHORT).show();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				currentFilePath = photoFile;
				// EXTRA_OUTPUT makes the camera write the full image to this file. That is why the
				// result Intent's data is never read.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(intent, 10);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the camera launch from takePhoto.
		if (requestCode == 10){
			if (resultCode == Activity.RESULT_OK){
				if (add){
					pics.add(currentFilePath);
				}else{
					int current = galery.getCurrentItem();
					pics.add(currentFilePath);
					pics.remove(current+1);
				}
				// After any accepted photo, the gallery becomes visible and the button text
				// changes to "Take another".
				if (pics.size() > 0){
					capture.setText("Take another");
					galeryContainer.setVisibility(View.VISIBLE);
				}
				
				// The adapter shares the pics list, so telling it the data changed is enough to
				// add the new page.
				galery.getAdapter().notifyDataSetChanged();
				galery.invalidate();
			}

		}
		// Request code 2 is ReportIncidentLast. Success is passed back with this activity's own
		// start Intent, on the parent when one hosts this activity.
		if (requestCode == 2){
			if (resultCode == Activity.RESULT_OK){
				Intent in = getIntent();
				if(this.getParent() == null) {
				    this.setResult(Activity.RESULT_OK, in);
				}else{
				    this.getParent().setResult(Activity.RESULT_OK, in);
				}
				finish();
			}
		}
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// ArrayList and File are both Serializable, which lets the list go into the Bundle.
		outState.putSerializable("pics", pics);
		outState.putSerializable("currentFilePath", currentFilePath);
		outState.putBoolean("add", add);
	}

	private void makeCall() {
		Intent i = new Intent(context, ReportIncidentLast.class);
		// Forwards the details, location, date and type extras received from ReportIncidentInput, plus
		// the picture files.
		i.putExtras(getIntent().getExtras());
		// The photo list travels as a serializable ArrayList of File under the key "pics".
		i.putExtra("pics", pics);
		startActivityForResult(i, 2);
	}
	
	/**
	 * One ImageView per photo. instantiateItem returns the view itself, which is why
	 * isViewFromObject compares by identity.
	 */
	private class PictureAdapter extends PagerAdapter{

		ArrayList<File> pics;
		Context context;
		
		public PictureAdapter(Context context, ArrayList<File> pics) {
			super();
			this.pics = pics;
			this.context = context;
		}

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView img = new ImageView(context);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				container.addView(img);
				// skipMemoryCache reads each file again rather than using Picasso's memory cache.
				// fit waits until the view has a size and then scales to it.
				Picasso.with(context).load(pics.get(position)).skipMemoryCache().fit().centerCrop().into(img);
				return img;
			}
		
		@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((ImageView) object);
			}

	}
}
