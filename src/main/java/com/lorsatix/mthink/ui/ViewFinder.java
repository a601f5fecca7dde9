/*
 * Static lookups of a view by id in a view, activity or dialog, cast to whatever type the caller
 * assigns to, so a mismatched type fails at the caller's assignment.
 */
package com.lorsatix.mthink.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** Looks a view up by its id. */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Dialog dialog, int id) {
        return (T) dialog.findViewById(id);
    }
}
