/*
 * Collects the service type, preferred date and time and comments for a service booking, then
 * opens BookServiceGarageFragment with them. The service choices come from the server for the
 * category given in the arguments. Focusing the date field opens a date picker; the time field
 * stays disabled until a date is set, after which onDateSet fills both fields from one calendar.
 * The Book button checks that a service, date and time are present and passes them on under the
 * keys the garage screen reads.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.android.widget.fragment.DatePickerDialogFragment;
import ie.calbenor.android.widget.fragment.TimePickerDialogFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Service;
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

public class BookServiceInputFragment extends NestableFragment implements DatePickerDialogFragment.OnDateSetListener, TimePickerDialogFragment.OnTimeSetListener{
    @InjectView(R.id.service)
    Spinner service;
    @InjectView(R.id.date) EditText date;
    @InjectView(R.id.time) EditText time;
    @InjectView(R.id.mileage) EditText mileage;
    @InjectView(R.id.car_replace) CheckBox replace;
    @InjectView(R.id.comments) EditText comments;
    @InjectView(R.id.request) Button bookButton;

    SimpleDateFormat dateFormatter;
    SimpleDateFormat timeFormatter;

    DatePickerDialogFragment dFragment;
    TimePickerDialogFragment tFragment;
    String serviceId;
    String garageId;
    Calendar calendar;
    /**
     * Lets the anonymous listeners below pass this fragment as the picker callback, since this
     * inside them means the listener.
     */
    BookServiceInputFragment instance = this;

    /**
     * Comes from the arguments and chooses which services the server returns.
     */
    String serviceCategoryId;

    String customGarageName;
    String customGarageAddresss;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args.containsKey("service_category_id")) {
            serviceCategoryId = args.getString("service_category_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dates shown as four-digit year, month and day with hyphens; times as 24-hour hours and
        // minutes. The date format is also used to parse the field back when the date picker is
        // first built.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        timeFormatter = new SimpleDateFormat("HH:mm");
        if (savedInstanceState != null) {
            // A value already set from the arguments wins; the saved state is only used for fields
            // still null.
            serviceId = serviceId == null ? savedInstanceState.getString("service_id", null) : serviceId;
            serviceCategoryId = serviceCategoryId == null ? savedInstanceState.getString("service_category_id", null) : serviceCategoryId;
        }

        return inflater.inflate(R.layout.fragment_book_service_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ServiceAdapter adapter = new ServiceAdapter();
        service.setAdapter(adapter);
        // Each reply item wraps a service, which is unwrapped into the spinner's adapter; until
        // the reply arrives the spinner has no item.
        AppCore.getInstance().getRestService().getServices(serviceCategoryId, new Callback<List<RestService.ServiceBundle>>() {
            @Override
            public void success(List<RestService.ServiceBundle> serviceBundles, Response response) {
                for (RestService.ServiceBundle sb : serviceBundles) {
                    adapter.add(sb.Service);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isAdded()) return;
                new AlertDialog.Builder(fragmentController).setTitle("Error").setMessage(getResources().getString(R.string.connection_error)).setPositiveButton("Ok", null).create().show();
            }
        });

        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Ln.v("Open date picker");
                // Built on the first focus change in either direction and reused after, so its
                // starting date is read from the field only once.
                if (dFragment == null) {
                    try {
                        // Starts the picker at the date already in the field; an empty or
                        // unreadable field falls back to the picker's default.
                        dFragment = new DatePickerDialogFragment(
                                dateFormatter.parse(date.getText().toString()),
                                instance);
                    } catch (ParseException e) {
                        dFragment = new DatePickerDialogFragment(instance);
                    }
                    // Dates before the current day cannot be picked.
                    dFragment.setMinDate(new Date());
                }
                // Only gaining focus opens the picker; losing focus just builds it if needed.
                if (hasFocus) {
                    dFragment.show(fragmentManager, "date_picker");
                }
            }
        });

        // Enabled by the first onDateSet, so a time is always picked after a date exists.
        time.setEnabled(false);
        time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Ln.v("Open date picker");
                // Used only when no date has been set yet, to start the picker at the current
                // time.
                Date date = calendar == null ? new Date() : calendar.getTime();
                // The time picker is built once. It shares the calendar of the date set, so a time
                // keeps that date and a later date keeps that time; with no date set it starts at
                // the current time.
                if (tFragment == null) {
                    tFragment = calendar == null ? new TimePickerDialogFragment(date, instance) : new TimePickerDialogFragment(calendar, instance);
                    tFragment.setMode24h(true);
                }
                if (hasFocus) {
                    tFragment.show(fragmentManager, "time_picker");
                }
            }
        });

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves on when a service, a time and a date are all present; the mileage and
                // replacement car fields are not part of the bundle.
                if (checkEmptyFields()) {
                    BookServiceGarageFragment f = new BookServiceGarageFragment();

                    Bundle b = new Bundle();
                    // These keys match the ones BookServiceGarageFragment reads in setArguments.
                    b.putString("service_id", ((Service)service.getSelectedItem()).id);
                    b.putString("preferred_time", time.getText().toString());
                    b.putString("preferred_date", date.getText().toString());
                    b.putString("comments", comments.getText().toString());
                    f.setArguments(b);
                    // Added with back stack, so returning from the garage screen shows this form
                    // again.
                    fragmentController.loadFragment(R.id.fragment_container, f, true);
                }
            }
        });
    }

    /**
     * Checks every field rather than stopping at the first empty one, so each empty date or time
     * field gets its error mark at once; a missing service only fails the check, with no mark.
     */
    public boolean checkEmptyFields() {
        boolean result = true;
        if (service.getSelectedItem() == null) {
            result = false;
        }

        if (time.getText().toString().isEmpty()) {
            result = false;
            time.setError(getResources().getString(R.string.error_empty_field));
        }
        if (date.getText().toString().isEmpty()) {
            result = false;
            date.setError(getResources().getString(R.string.error_empty_field));
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("service_category_id", serviceCategoryId);
    }

    /**
     * Uses the platform one-line row, which shows each service through its toString.
     */
    private class ServiceAdapter extends ArrayAdapter<Service> {
        public ServiceAdapter() {
            super(fragmentController, android.R.layout.simple_list_item_1);
        }
    }

    @Override
    public void onDateSet(Calendar calendar) {
        // The first date set gets a default time of 09:00 and unlocks the time field; later calls
        // keep the time already in the passed calendar.
        if (this.calendar == null) {
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            time.setEnabled(true);
        }
        this.calendar = calendar;
        date.setText(dateFormatter.format(this.calendar.getTime()));
        // Both fields are rewritten from the same calendar, so after the first date pick the time
        // field shows 09:00 without opening the time picker.
        time.setText(timeFormatter.format(this.calendar.getTime()));
    }
}
