/*
 * Collects the first part of an incident report for the current vehicle and hands it to the
 * capture screen. onCreateView prepares the RenderScript context, the dd/MM/yyyy formatter and the
 * type adapter, and onViewCreated relies on all three, so it must run after them. onViewCreated
 * shows the vehicle's photo and details and fills the type spinner from the rest service behind a
 * blocking loading dialog. It also wires the date field to a picker that writes back through
 * onDateSet. Accept validates the form and passes the date, details, location and type id as
 * arguments to IncidentReportCaptureFragment, while cancel hides the keyboard and clears the back
 * stack.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v8.renderscript.RenderScript;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ie.calbenor.android.navigation.NestableFragment;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class IncidentReportInputFragment extends NestableFragment implements DatePickerDialogFragment.OnDateSetListener {

    /**
     * RenderScript context used by the blur transformation on the background photo; it is created
     * in onCreateView so it exists before onViewCreated loads the image.
     */
    private RenderScript rs;

    @InjectView(R.id.background_image) ImageView backgroundImage;
    @InjectView(R.id.circular_image) ImageView circularImage;

    @InjectView(R.id.text_info_1) TextView info1;
    @InjectView(R.id.text_info_2) TextView info2;

    @InjectView(R.id.cancel) Button cancel;
    @InjectView(R.id.accept) Button accept;

    @InjectView(R.id.incident_date) EditText incidentDate;
    @InjectView(R.id.incident_details) EditText incidentDetails;
    @InjectView(R.id.incident_location) EditText incidentLocation;
    @InjectView(R.id.type) Spinner incidentType;

    /**
     * Shared dd/MM/yyyy format: it writes the default and picked dates into the date field and
     * parses that text back to seed the picker, so both directions depend on the same pattern.
     */
    private SimpleDateFormat formatter;

    private TypeAdapter typeAdapter;

    /**
     * Holds this fragment so the anonymous focus listener can pass it as the date-set callback,
     * since inside that listener this names the listener.
     */
    private IncidentReportInputFragment instance = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rs = RenderScript.create(fragmentController);

        formatter = new SimpleDateFormat("dd/MM/yyyy");

        typeAdapter = new TypeAdapter();

        return inflater.inflate(R.layout.fragment_incident_input, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Vehicle v = AppCore.getInstance().getCurrentVehicle();

        if(v.photo_url != null && !v.photo_url.startsWith("http://") && !v.photo_url.startsWith("https://")) {
            v.photo_url = "http://" + v.photo_url;
        }

        // The same photo is loaded twice: once center-cropped and passed through
        // BlurTransformation with 25 for the background, and once cropped into a circle for the
        // foreground. Only the background shows the default car drawable while loading or when the
        // load fails.
        Picasso.with(fragmentController).load(v.photo_url).fit()
                .placeholder(R.drawable.default_car).error(R.drawable.default_car)
                .centerCrop().transform(new BlurTransformation(rs, 25)).into(backgroundImage);
        Picasso.with(fragmentController).load(v.photo_url).fit().centerCrop().transform(new CircleTransformation()).into(circularImage);



        incidentType.setAdapter(typeAdapter);

        // The dialog can't be dismissed by the user, so the form is covered until the type list
        // request ends; both callbacks cancel it.
        final AlertDialog loadingDialog = new AlertDialog.Builder(this.getActivity())
                .setMessage("Loading...")
                .setCancelable(false)
                .create();
        loadingDialog.show();

        AppCore.getInstance().getRestService().getIncidentTypes(new Callback<List<RestService.IncidentTypeBundle>>() {
            @Override
            public void success(List<RestService.IncidentTypeBundle> incidentTypeBundles, Response response) {
                loadingDialog.cancel();
                // Empties the adapter first, so the spinner lists exactly the returned types in
                // the order received.
                typeAdapter.clear();
                for(RestService.IncidentTypeBundle b : incidentTypeBundles) {
                    typeAdapter.add(b.IncidentReportType);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loadingDialog.cancel();
                // Says nothing once the screen has been left: no activity shows it.
                if (getActivity() == null)
                    return;
                AlertDialog alertDialog = new AlertDialog.Builder(IncidentReportInputFragment.this.getActivity())
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.connection_error))
                        .setCancelable(false)
                        .setPositiveButton("Ok", null)
                        .create();

                alertDialog.show();
            }
        });

        info1.setText(v.Make + " " + v.Model);
        info2.setText(v.Reg_Number);

        // Defaults the date field to today in dd/MM/yyyy form.
        incidentDate.setText(formatter.format(new Date()));
        incidentDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Ln.v("Open date picker");
                DatePickerDialogFragment fragment;

                // Seeds the picker with the date already in the field; text that doesn't parse as
                // dd/MM/yyyy falls back to the constructor that takes no date.
                try {
                    fragment = new DatePickerDialogFragment(formatter.parse(incidentDate.getText().toString()), instance);
                } catch (ParseException pe) {
                    fragment = new DatePickerDialogFragment(instance);
                }

                // A picker is built on every focus change but only shown when focus is gained,
                // with today passed as its maximum date. Clearing focus right after showing lets
                // the next tap on the field gain focus again and reopen the picker.
                if(hasFocus) {
                    fragment.setMaxDate(new Date());
                    fragment.show(fragmentManager, "date_picker");
                    incidentDate.clearFocus();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before leaving, then clears the fragment controller's
                // back stack.
                InputMethodManager imm = (InputMethodManager)fragmentController.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);
                fragmentController.clearBackStack();

            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)fragmentController.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(accept.getWindowToken(), 0);

                // Arguments are built only when every check passes; otherwise the error markers
                // set by checkFields stay on screen.
                if(checkFields()) {
                    IncidentReportCaptureFragment captureFragment = new IncidentReportCaptureFragment();
                    Bundle b = new Bundle();

                    try {
                        // Stores the date as epoch milliseconds at local midnight of the entered
                        // day. If the text does not parse, the key is left out and whoever reads
                        // the arguments has to check for it.
                        b.putLong("date",new SimpleDateFormat("dd/MM/yyyy").parse(incidentDate.getText().toString()).getTime());
                    } catch (ParseException pe) {
                        Ln.d("Error parsing date");
                    }


                    b.putString("details", incidentDetails.getText().toString());
                    b.putString("location", incidentLocation.getText().toString());
                    // Sends the selected type's id; checkFields has already ensured that something
                    // is selected.
                    b.putString("type", ((RestService.IncidentTypeBundle.IncidentType) incidentType.getSelectedItem()).id);

                    captureFragment.setArguments(b);

                    // Opens the capture screen in fragment_container with the collected arguments.
                    fragmentController.loadFragment(R.id.fragment_container, captureFragment, true);

                }
            }
        });
    }

    /**
     * Runs every check instead of stopping at the first failure, so all empty fields get their
     * error marker in one pass. Only emptiness is tested, so text made of spaces counts as filled.
     * It returns true only when date, location, details and a type are all present.
     */
    boolean checkFields() {
        boolean valid = true;

        if(incidentDate.getText().toString().isEmpty()) {
            valid = false;
            incidentDate.setError("This field can't be empty");
        }

        if(incidentLocation.getText().toString().isEmpty()) {
            valid = false;
            incidentLocation.setError("This field can't be empty");
        }

        if(incidentDetails.getText().toString().isEmpty()) {
            valid = false;
            incidentDetails.setError("This field can't be empty");
        }

        // No type is selected when the type list failed to load or came back empty.
        if(incidentType.getSelectedItem() == null) {
            valid = false;
            new AlertDialog.Builder(fragmentController).setMessage("You have to select a Incident Type").setPositiveButton("Ok", null).create().show();
        }

        return valid;
    }

    @Override
    public void onDateSet(Calendar calendar) {
        // Writes the picked day back in the same dd/MM/yyyy form that accept parses, keeping the
        // round trip consistent.
        incidentDate.setText(formatter.format(calendar.getTime()));
    }

    /**
     * Spinner adapter for incident types. With simple_list_item_1 and no custom getView,
     * ArrayAdapter shows each type's toString() text.
     */
    private class TypeAdapter extends ArrayAdapter<RestService.IncidentTypeBundle.IncidentType> {

        public TypeAdapter () {
            super(fragmentController, android.R.layout.simple_list_item_1);
        }
    }
}
