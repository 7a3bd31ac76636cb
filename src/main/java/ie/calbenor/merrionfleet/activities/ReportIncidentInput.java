/*
 * ReportIncidentInput is the first step of reporting an incident. It shows the current vehicle's
 * photo as a blurred background and as a circle, its make, model and registration, and a form for
 * location, date, details and incident type. Incident types come from the REST service behind a
 * "Loading..." dialog that cannot be cancelled; they fill the spinner after a placeholder entry.
 * The date field opens a date picker capped at today whenever it gains focus. Accept checks every
 * field, then starts ReportIncidentCapture with the values as extras under request code 2, and an
 * OK result from that chain finishes this screen.
 */
package ie.calbenor.merrionfleet.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v8.renderscript.RenderScript;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ie.calbenor.android.extras.picasso.BlurTransformation;
import ie.calbenor.android.extras.picasso.CircleTransformation;
import ie.calbenor.android.widget.fragment.DatePickerDialogFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ReportIncidentInput extends RoboFragmentActivity implements DatePickerDialogFragment.OnDateSetListener {

	@InjectView(R.id.accept)
	Button accept;
	@InjectView(R.id.cancel)
	Button cancel;
	@InjectView(R.id.incident_location)
	EditText incidentLocation;
	@InjectView(R.id.incident_date)
	EditText incidentDate;
	@InjectView(R.id.incident_details)
	EditText incidentDetails;
	@InjectView(R.id.type)
	Spinner incidentType;


	/**
	 * ArrayAdapter shows each item's toString() text in a one-line list layout. The adapter starts
	 * empty and the incident type request fills it.
	 */
	private class TypeAdapter extends ArrayAdapter<RestService.IncidentTypeBundle.IncidentType>{

		public TypeAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			
			
		}		

	}

	/**
	 * The same day/month/four-digit-year pattern formats the date shown and parses it back when
	 * the picker opens.
	 */
	private SimpleDateFormat formatter;
	private TypeAdapter typeAdapter;
	/**
	 * Gives the focus listener, where this is the listener, a reference to the activity as the
	 * OnDateSetListener.
	 */
	private ReportIncidentInput instance;
	private Context context;
	/**
	 * A placeholder type with only a name set. It is always the first spinner entry, and
	 * checkFields treats it as no choice.
	 */
	private RestService.IncidentTypeBundle.IncidentType defaultType;
	
	@InjectView(R.id.background_image)
	ImageView backgroundImage;
	@InjectView(R.id.text_info_1)
	TextView info1;
	@InjectView(R.id.text_info_2)
	TextView info2;
	@InjectView(R.id.circular_image)
	ImageView circularImage;
	/**
	 * RenderScript context handed to the blur transformation.
	 */
	private RenderScript rs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_incident_input);
		
		// Stops the keyboard from opening on its own when the form appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
		rs = RenderScript.create(this);
		formatter = new SimpleDateFormat("dd/MM/yyyy");
		typeAdapter = new TypeAdapter(this);
		instance = this;
		context = this;
		defaultType = new RestService.IncidentTypeBundle.IncidentType();
		defaultType.name = "Incident Type";
		// A current vehicle must be set before this screen opens; a null here fails on the
		// photo_url read.
		Vehicle vehicle = AppCore.getInstance().getCurrentVehicle();
		if (vehicle.photo_url != null){
			if (!vehicle.photo_url.startsWith("http"))
				vehicle.photo_url = "http://" + vehicle.photo_url;
		}
		
		// The default car image stands in while loading and on error for the background only; the
		// circular image has neither.
		Picasso.with(this)
				.load(vehicle.photo_url).fit()
				.placeholder(R.drawable.default_car)
				.error(R.drawable.default_car).centerCrop()
				.transform(new BlurTransformation(rs, 25))
				.into(backgroundImage);
		Picasso.with(this)
				.load(vehicle.photo_url).fit()
				.centerCrop()
				.transform(new CircleTransformation())
				.into(circularImage);
		
		incidentType.setAdapter(typeAdapter);
		// Cancelled in both callbacks, so the form is blocked until the request finishes either
		// way.
		final Dialog loadingDialog = new AlertDialog.Builder(this).setMessage("Loading...").setCancelable(false).create();
		loadingDialog.show();
		AppCore.getInstance().getRestService().getIncidentTypes(new retrofit.Callback<List<RestService.IncidentTypeBundle>>(){

			@Override
			public void success(List<RestService.IncidentTypeBundle> incidentTypeBundles,
					Response response) {
				loadingDialog.cancel();
				// Clearing first and adding the placeholder next puts it at position 0, the
				// spinner's default selection.
				typeAdapter.clear();
				typeAdapter.add(defaultType);
				for(RestService.IncidentTypeBundle bundle : incidentTypeBundles){
					typeAdapter.add(bundle.IncidentReportType);
				}
				
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				loadingDialog.cancel();
				Dialog alert = new AlertDialog.Builder(context)
				.setTitle("Error")
				.setMessage(getResources().getString(R.string.connection_error))
				.setCancelable(false)
				.setPositiveButton("Ok", null)
				.create();
				alert.show();
			}
			
		});
		info1.setText(vehicle.Make + " " + vehicle.Model);
		info2.setText(vehicle.Reg_Number);
		// The date starts as today in the formatter's pattern.
		incidentDate.setText(formatter.format(new Date()));
		incidentDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A picker is built on both gaining and losing focus but shown only on gaining.
				// Text that will not parse opens the picker at its own default date.
				Ln.v("Open date picker");
				DatePickerDialogFragment fragment;
				try {
					fragment = new DatePickerDialogFragment(formatter.parse(incidentDate.getText().toString()), instance);
				} catch (ParseException e) {
					fragment = new DatePickerDialogFragment(instance);
				}
				if (hasFocus){
					// Capping at today keeps future dates out of the report.
					fragment.setMaxDate(new Date());
					fragment.show(getSupportFragmentManager(), "date_picker");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context
					      .INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validation so the field errors and dialog are not
				// covered.
				imm.hideSoftInputFromWindow(accept.getWindowToken(), 0);
				if (checkFields()){
					Intent i = new Intent(context, ReportIncidentCapture.class);
					i.putExtra("details", incidentDetails.getText().toString());
					i.putExtra("location", incidentLocation.getText().toString());
					i.putExtra("date", incidentDate.getText().toString());
					// checkFields has already ruled out a null or placeholder selection, so this
					// cast reads the id of a real type.
					i.putExtra("type", ((RestService.IncidentTypeBundle.IncidentType)incidentType.getSelectedItem()).id);
					startActivityForResult(i, 2);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK arrives only after ReportIncidentLast succeeds down the chain, so the whole flow
		// closes; any other result leaves the form open for edits.
		if (requestCode == 2){
			if (resultCode == Activity.RESULT_OK){
				finish();
			}
		}
	}
	
	boolean checkFields(){
		// Every check runs, rather than stopping at the first failure, so all errors show at once.
		// Only fully empty text fails; spaces pass.
		boolean result = true;
		if (incidentDate.getText().toString().isEmpty()){
			incidentDate.setError("This field can't be empty");
			result = false;
		}
		if (incidentLocation.getText().toString().isEmpty()){
			incidentLocation.setError("This field can't be empty");
			result = false;
		}
		if (incidentDetails.getText().toString().isEmpty()){
			incidentDetails.setError("This field can't be empty");
			result = false;
		}
		// No selection at all when the incident types could not be loaded
		if (incidentType.getSelectedItem() == null || incidentType.getSelectedItem().equals(defaultType)){
			Dialog dlg = new AlertDialog.Builder(this)
				.setMessage("You have to select a Incident Type")
				.setPositiveButton("Ok", null)
				.create();
			dlg.show();
			result = false;
		}
		return result;
	}

	@Override
	public void onDateSet(Calendar calendar) {
		incidentDate.setText(formatter.format(calendar.getTime()));
		incidentLocation.requestFocus();
	}
}
