/*
 * Builds an alert dialog whose only view is a NumberPicker set to the range min to max and to the
 * given value. OK and Cancel share one click handler that reports the button code and the picker's
 * current value, so the caller tells the two buttons apart by which.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Picks a number between min and max. The listener gets the button tapped and the number shown.
 */
public class NumberPickerDialog {

    public interface OnValueSetListener {
        void onValueSet(DialogInterface dialog, int which, int value);
    }

    public static Dialog create(Context context, int min, int max, int value, final OnValueSetListener listener) {
        final NumberPicker picker = new NumberPicker(context);
        // The range is set before the value, so the starting value is placed within the new
        // bounds.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The value is read at click time, so it is whatever the user last scrolled to.
                // Cancel passes it too.
                listener.onValueSet(dialog, which, picker.getValue());
            }
        };
        return new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .create();
    }
}
