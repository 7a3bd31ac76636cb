/*
 * Form for sending a BIK mileage report. The layout is inflated in onCreateView, and onViewCreated
 * then attaches all listeners to the injected fields. The two date fields open a date picker when
 * they gain focus. The total field is recomputed from business and personal mileage on every text
 * change. The accept button checks that the four inputs are filled, then builds a JSON body with
 * the current vehicle's registration and the current driver's id and posts it through the REST
 * service. A progress dialog covers the request, and the server's success flag decides between a
 * success dialog, whose Ok clears the back stack, and an error dialog showing the server's
 * message.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.android.widget.fragment.DatePickerDialogFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.RestService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class BIKMileageFragment extends NestableFragment {

    @InjectView(R.id.start_date)
    EditText startDate;
    @InjectView(R.id.end_date)
    EditText endDate;

    @InjectView(R.id.business_mileage)
    EditText businessMileage;
    @InjectView(R.id.personal_mileage)
    EditText personalMileage;
    @InjectView(R.id.total_mileage)
    EditText totalMileage;

    @InjectView(R.id.accept)
    Button submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bik_mileage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One year-month-day formatter is shared by both pickers. It writes the chosen dates and
        // also parses the start date back when the end picker needs its minimum, so the two uses
        // must keep the same pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        startDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The picker opens only on gaining focus, so a field that already has focus will
                // not reopen it until focus leaves and comes back.
                if (hasFocus)
                {
                    DatePickerDialogFragment datePicker = new DatePickerDialogFragment(new DatePickerDialogFragment.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(Calendar calendar)
                        {
                            startDate.setText(dateFormat.format(calendar.getTime()));
                        }
                    });
                    // Setting the minimum to the current moment means a start date in the past
                    // cannot be picked.
                    datePicker.setMinDate(new Date());
                    datePicker.show(fragmentManager, "start_date");
                }
            }
        });
        endDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    DatePickerDialogFragment datePicker = new DatePickerDialogFragment(new DatePickerDialogFragment.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(Calendar calendar)
                        {
                            endDate.setText(dateFormat.format(calendar.getTime()));
                        }
                    });

                    // The end date may not be before the chosen start date (or today)
                    try {
                        // If the start field is empty, the minimum is the current moment. If its
                        // text does not match the pattern, the ParseException is logged and the
                        // picker is shown without a minimum being set here.
                        datePicker.setMinDate(startDate.getText().toString().isEmpty() ? new Date() : dateFormat.parse(startDate.getText().toString()));
                    } catch (ParseException e) {
                        Log.e(BIKMileageFragment.class.getSimpleName(),"Error parsing date",e);
                    }
                    datePicker.show(fragmentManager, "end_date");
                }
            }
        });

        businessMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recalculating on every change keeps the total in step with the text currently
                // typed in either mileage field.
                calcMileage();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        personalMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calcMileage();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every required field is filled; each empty field gets its
                // own error marker.
                if(allFieldsValid()){
                    JSONObject json = new JSONObject();
                    try {
                        // Mileages and dates are sent as the strings typed or picked, not as
                        // numbers or date objects.
                        json.put("business_mileage", businessMileage.getText().toString());
                        json.put("personal_mileage", personalMileage.getText().toString());
                        json.put("start_date", startDate.getText().toString());
                        json.put("end_date", endDate.getText().toString());
                        // Registration and driver id come from the app-wide current vehicle and
                        // current user, not from the form.
                        json.put("reg_number",AppCore.getInstance().getCurrentVehicle().Reg_Number);
                        json.put("driver_id",AppCore.getInstance().getCurrentUser().Driver_ID);
                    } catch (JSONException e) {
                        Log.e(BIKMileageFragment.class.getSimpleName(),"Error parsing json",e);
                    }
                    final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController).setTitle("Loading...")
                            .setMessage("Sending BIK Mileage...").setCancelable(false).create();
                    progressDialog.show();
                    // The JSON object is serialised to a string and sent as a single argument.
                    AppCore.getInstance().getRestService().sendBIKMileage(json.toString(),new Callback<RestService.SimpleResponse>()
                    {
                        @Override
                        public void success(RestService.SimpleResponse simpleResponse, Response response)
                        {
                            progressDialog.cancel();
                            // A request that completes can still be rejected; the server's success
                            // flag picks the dialog, and its message is shown either way.
                            if(simpleResponse.success){
                                AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Clearing the back stack on Ok leaves the form once
                                                // the report is accepted.
                                                fragmentController.clearBackStack();
                                            }
                                        })
                                        .setCancelable(false).setMessage(simpleResponse.message)
                                        .setTitle("Success").create();
                                dialog.show();
                            }else{
                                AlertDialog dialog = new AlertDialog.Builder(fragmentController).setPositiveButton("Ok", null)
                                        .setCancelable(false).setMessage(simpleResponse.message).setTitle("Error").create();
                                dialog.show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError)
                        {
                            // A Retrofit failure gets the generic connection-error text rather
                            // than a server message, and the error itself is logged.
                            progressDialog.cancel();
                            AlertDialog alertDialog = new AlertDialog.Builder(fragmentController).setCancelable(false).setPositiveButton("Ok", null)
                                    .setTitle("Error").setMessage(getResources().getString(R.string.connection_error)).create();
                            alertDialog.show();
                            Ln.d(retrofitError);
                        }
                    });
                }
            }
        });
    }

    // Empty fields count as zero
    private void calcMileage(){
        String businessText = businessMileage.getText().toString();
        String personalText = personalMileage.getText().toString();
        int businessMiles = businessText.isEmpty()?0:Integer.parseInt(businessText);
        int personalMiles = personalText.isEmpty()?0:Integer.parseInt(personalText);
        totalMileage.setText(""+(businessMiles+personalMiles));
    }

    /**
     * Every field is checked instead of stopping at the first gap, so all empty fields are flagged
     * at once. The total is not checked because it is derived. Returns false if any of the four
     * fields is empty.
     */
    private boolean allFieldsValid(){
        boolean result=true;
        if(startDate.getText().toString().isEmpty()){
            startDate.setError(getResources().getString(R.string.error_empty_field));
            result=false;
        }
        if(endDate.getText().toString().isEmpty()){
            endDate.setError(getResources().getString(R.string.error_empty_field));
            result=false;
        }
        if(businessMileage.getText().toString().isEmpty()){
            businessMileage.setError(getResources().getString(R.string.error_empty_field));
            result=false;
        }
        if(personalMileage.getText().toString().isEmpty()){
            personalMileage.setError(getResources().getString(R.string.error_empty_field));
            result=false;
        }
        return result;
    }

}
