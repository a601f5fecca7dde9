/*
 * Collects options through addItem, then builds a fresh vertical list of text rows inside a
 * focusable PopupWindow below the anchor each time show is called. Tapping a row closes the popup
 * and then passes the picker and that row's item to the listener set at that moment, if any.
 * Options added after show appear only on the next show.
 */
package picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of options dropped below an anchor view. Picking an option closes the popup and
 * hands the option to the listener.
 */
public class OptionPicker {

    /**
     * One option: a string resource (whose id is also the option's id) or an id with a label.
     */
    public static class OptionItem {
        public final int id;
        public final int titleId;
        public final String title;

        /**
         * The label comes from the string resource, so the resource id doubles as the option's id.
         */
        public OptionItem(int titleId) {
            this.id = titleId;
            this.titleId = titleId;
            this.title = null;
        }

        /**
         * titleId 0 marks a literal label; show uses title whenever it is non-null.
         */
        public OptionItem(int id, String title) {
            this.id = id;
            this.titleId = 0;
            this.title = title;
        }
    }

    public interface OptionSelectListener {
        void onSelected(OptionPicker picker, OptionItem item);
    }

    private final Context context;
    private final List<OptionItem> items = new ArrayList<>();
    private OptionSelectListener listener;
    private PopupWindow popup;

    public OptionPicker(Context context) {
        this.context = context;
    }

    public void addItem(OptionItem item) {
        items.add(item);
    }

    public void setOnSelectListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        show(anchor, Gravity.NO_GRAVITY);
    }

    public void show(View anchor, int gravity) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // 12dp in pixels; rows get twice this horizontally, e.g. 24px by 12px at density 1.0, 72px
        // by 36px at 3.0.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final OptionItem item : items) {
            TextView row = new TextView(context);
            row.setText(item.title != null ? item.title : context.getString(item.titleId));
            row.setTextColor(Color.BLACK);
            row.setTextSize(16);
            row.setPadding(padding * 2, padding, padding * 2, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the listener runs; the listener field is read at tap
                    // time, so one set after show still gets the pick.
                    dismiss();
                    if (listener != null) {
                        listener.onSelected(OptionPicker.this, item);
                    }
                }
            });
            list.addView(row);
        }
        // Only the latest popup is kept, so dismiss closes just that one; the true makes it
        // focusable.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // With a background drawable set, touches outside the popup close it.
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, 0, 0, gravity);
    }

    public void dismiss() {
        // Does nothing before the first show.
        if (popup != null) {
            popup.dismiss();
        }
    }
}
