/*
 * Dialog fragment that shows a time picker preset from a stored Calendar and reports the chosen
 * time through its own listener. setMode24h must be called before the dialog is created for it to
 * change the clock style. On selection, the Calendar's hour and minute are overwritten and the
 * same instance is passed to the callback's onDateSet method.
 */
package ie.calbenor.android.widget.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    Calendar calendar;
    OnTimeSetListener callback;
    /**
     * Defaults to false, which gives a 12-hour picker.
     */
    boolean mode24h;

    public TimePickerDialogFragment() {
        calendar = Calendar.getInstance();
        instance = this;
    }

    public TimePickerDialogFragment(Date date, OnTimeSetListener callback) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        this.callback = callback;
        instance = this;
    }

    public TimePickerDialogFragment(Calendar calendar, OnTimeSetListener callback) {
        // The caller's Calendar is stored without a copy, so setting a time changes the caller's
        // object.
        this.calendar = calendar;
        this.callback = callback;
        instance = this;
    }

    public TimePickerDialogFragment(OnTimeSetListener callback) {
        calendar = Calendar.getInstance();
        this.callback = callback;
        instance = this;
    }

    public void setMode24h(boolean mode24h) {
        this.mode24h = mode24h;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker starts at the stored hour (0 to 23) and minute.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),mode24h);
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // HOUR_OF_DAY takes the 0 to 23 value the picker reports. Seconds and date fields keep
        // their earlier values.
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);
        if (callback != null) callback.onDateSet(calendar);
    }

    TimePickerDialogFragment instance;

    private class CustomPickerDialog extends TimePickerDialog {

        Calendar diffCalendar = (Calendar)calendar.clone();

        public CustomPickerDialog() {
            super(getActivity(),instance,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),mode24h);
        }


    }

    public interface OnTimeSetListener {
        public void onDateSet(Calendar date);
    }
}
