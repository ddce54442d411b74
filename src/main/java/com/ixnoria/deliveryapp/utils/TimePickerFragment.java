package com.ixnoria.deliveryapp.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.ixnoria.deliveryapp.interfaces.MessageInterface;

import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a time picker preset to the current time and sends the chosen time as HH:mm.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    static TimePickerFragment sInstance;

    public TimePickerFragment() {
        sInstance = this;
    }

    private MessageInterface mMessageInterface;

    public static TimePickerFragment newInstance(MessageInterface messageInterface) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        // sInstance is the object the constructor just created, so this sets the listener on
        // timePickerFragment itself.
        timePickerFragment.sInstance.mMessageInterface = messageInterface;
        return timePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Do something with the time chosen by the user
        StringBuilder builder = new StringBuilder()
                .append(String.format(Locale.US, "%02d", hourOfDay)).append(":")
                .append(String.format(Locale.US, "%02d", minute));

        // A picker the system recreated (after a rotation) has no receiver to send to.
        if (mMessageInterface != null) {
            mMessageInterface.sendMessage(builder.toString());
        }
    }
}
