/*
 * Dialog fragment that shows a date picker preset from a stored Calendar and reports the chosen
 * date through its own single-method listener. Optional minimum and maximum bounds, given as a
 * Calendar or a Date, are applied to the picker when the dialog is built, so they must be set
 * before it is shown. On selection, the stored Calendar's year, month and day are overwritten and
 * that same Calendar instance is passed to the callback.
 */
package ie.calbenor.android.widget.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Calendar calendar;
    private OnDateSetListener callback;
    private Calendar maxDate;
    private Calendar minDate;

    public DatePickerDialogFragment() {
        calendar = Calendar.getInstance();
    }

    public DatePickerDialogFragment(Date date, OnDateSetListener callback) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        this.callback = callback;
    }

    public DatePickerDialogFragment(Calendar calendar, OnDateSetListener callback) {
        // The caller's Calendar is stored without a copy, so picking a date changes the caller's
        // object.
        this.calendar = calendar;
        this.callback = callback;
    }

    public DatePickerDialogFragment(OnDateSetListener callback) {
        calendar = Calendar.getInstance();
        this.callback = callback;
    }

    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date max) {
        maxDate = Calendar.getInstance();
        maxDate.setTime(max);
    }

    public void setMinDate(Date min) {
        minDate = Calendar.getInstance();
        minDate.setTime(min);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        // Bounds are converted to epoch milliseconds; when a bound is unset, the picker keeps its
        // default limit.
        if (maxDate != null) dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        if (minDate != null) dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        return dialog;
    }

    public interface OnDateSetListener {
        public void onDateSet(Calendar date);
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Only the date fields change; the time-of-day fields keep their earlier values.
        calendar.set(year, month, day);
        if (callback != null) callback.onDateSet(calendar);
    }
}
