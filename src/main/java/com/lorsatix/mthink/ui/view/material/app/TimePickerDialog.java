/*
 * Wraps a platform TimePicker in an AlertDialog whose two buttons both report to one listener, and
 * build is the only way to make one. The picker starts at the hour and minute of the given millis.
 * After a tap, getHour and getMinute read the picker's current values back.
 */
package com.lorsatix.mthink.ui.view.material.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks an hour and minute, starting from the given time in millis. The listener gets this dialog
 * and the string id of the tapped button's label.
 */
public class TimePickerDialog extends AlertDialog {

    private final TimePicker picker;

    private TimePickerDialog(Context context, long time, final int okLabelId, final int cancelLabelId,
                             final DialogInterface.OnClickListener listener) {
        super(context);
        picker = new TimePicker(context);
        // Calendar.getInstance uses the default time zone, so the same millis can show a different
        // hour on devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(okLabelId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the label's string id where the button constant would go, so the listener
                // tells the buttons apart by comparing with okLabelId and cancelLabelId.
                listener.onClick(TimePickerDialog.this, okLabelId);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(cancelLabelId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(TimePickerDialog.this, cancelLabelId);
            }
        });
    }

    public static TimePickerDialog build(Context context, long time, int okLabelId, int cancelLabelId,
                                         DialogInterface.OnClickListener listener) {
        return new TimePickerDialog(context, time, okLabelId, cancelLabelId, listener);
    }

    public int getHour() {
        return picker.getCurrentHour();
    }

    public int getMinute() {
        return picker.getCurrentMinute();
    }
}
