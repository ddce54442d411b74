package com.ixnoria.deliveryapp.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.ixnoria.deliveryapp.interfaces.MessageInterface;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a date picker and passes the picked date to the MessageInterface as MM/DD/YYYY.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    static DatePickerFragment sInstance;

    public DatePickerFragment() {
        sInstance = this;
    }

    private Calendar mCalendar;
    private MessageInterface mMessageInterface;

    int _year = 0;
    int _month = 0;
    int _day = 0;

    public static DatePickerFragment newInstance(MessageInterface messageInterface) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // sInstance is the object the constructor just created, so this sets the listener on
        // datePickerFragment itself.
        datePickerFragment.sInstance.mMessageInterface = messageInterface;
        Log.v("TAG", "newInstance");
        return datePickerFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        Bundle bundle = getArguments();

        // A positive YEAR argument presets the picker, with MONTH zero-based like Calendar.MONTH.
        // Missing MONTH or DAY_OF_MONTH keys read as 0. Without a usable YEAR, today is used.
        if (bundle == null || (!bundle.containsKey("YEAR")) || bundle.getInt("YEAR") <= 0) {
            _year = c.get(Calendar.YEAR);
            _month = c.get(Calendar.MONTH);
            _day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            _year = bundle.getInt("YEAR");
            _month = bundle.getInt("MONTH");
            _day = bundle.getInt("DAY_OF_MONTH");
        }

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dateDailog = new DatePickerDialog(getActivity(), this, _year, _month, _day);

        // The max date is one second before now, so today stays selectable and future days do not.
        dateDailog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        return dateDailog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the chosen date
        StringBuilder builder = new StringBuilder()
                .append(String.format(Locale.US, "%02d", month + 1)).append("/")
                .append(String.format(Locale.US, "%02d", day)).append("/")
                .append(year);

        // A picker the system recreated (after a rotation) has no receiver to send to.
        if (mMessageInterface != null) {
            mMessageInterface.sendMessage(builder.toString());
        }
    }

    private String getMonth(int month) {
        return new DateFormatSymbols().getMonths()[month - 1];
    }
}
