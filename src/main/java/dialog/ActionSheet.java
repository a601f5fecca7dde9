/*
 * Shows action items as a plain dialog list. Each item's string resource becomes its title when
 * the dialog is built, and the tapped item is passed back to the listener by its index.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A list of actions in a dialog; tapping one closes the dialog and hands the item to the listener.
 */
public class ActionSheet {

    public static class ActionItem {
        public final int titleRes;

        public ActionItem(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    public interface ActionSheetListener {
        void onSelected(DialogInterface dialog, ActionItem item);
    }

    public static Dialog create(Context context, final List<ActionItem> items, final ActionSheetListener listener) {
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            // The titles are resolved once here, so the dialog shows the strings as they were when
            // create was called.
            titles[i] = context.getString(items.get(i).titleRes);
        }
        return new AlertDialog.Builder(context)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index into items; a setItems dialog closes
                        // itself after a tap, so the listener need not dismiss it.
                        listener.onSelected(dialog, items.get(which));
                    }
                })
                .create();
    }
}
