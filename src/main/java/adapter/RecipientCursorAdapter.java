package adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.lorsatix.mthink.store.TTTalkContent;

import config.AppConfig;

/**
 * Rows of feed recipients (users and groups) from the store. The screen's listener sets up and
 * binds each row; filtering searches the store by name and tells the listener how many rows came
 * back.
 */
public class RecipientCursorAdapter extends ResourceCursorAdapter {

    public interface RecipientAdapterListener {
        void newView(Context context, View view, ViewGroup parent);

        void bindView(View view, Context context, Cursor cursor);

        void onDataSetChanged(RecipientCursorAdapter adapter, int count);
    }

    private final boolean allMode;
    private final boolean groupOnly;
    private RecipientAdapterListener listener;

    public RecipientCursorAdapter(Context context, int layout, Cursor cursor) {
        this(context, layout, cursor, false, false);
    }

    public RecipientCursorAdapter(Context context, int layout, Cursor cursor, boolean allMode) {
        this(context, layout, cursor, allMode, false);
    }

    public RecipientCursorAdapter(Context context, int layout, Cursor cursor, boolean allMode, boolean groupOnly) {
        super(context, layout, cursor, 0);
        this.allMode = allMode;
        this.groupOnly = groupOnly;
    }

    public void setListener(RecipientAdapterListener listener) {
        this.listener = listener;
    }

    /** Replaces the cursor, closing the old one, without telling the listener. */
    public void setCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    /** Takes a filter's result and tells the listener its row count. */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (listener != null) {
            listener.onDataSetChanged(this, cursor == null ? 0 : cursor.getCount());
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String filter = constraint == null ? "" : constraint.toString();
        TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
        String userId = AppConfig.UserSession.getUserId();
        Cursor cursor = allMode || groupOnly ? store.searchRecipientsByName(userId, filter) : store.searchRecipients(userId, filter);
        if (!groupOnly || cursor == null) {
            return cursor;
        }
        // Only the groups among the matches are kept.
        MatrixCursor groups = new MatrixCursor(cursor.getColumnNames());
        int typeColumn = cursor.getColumnIndex("recpt_type");
        while (cursor.moveToNext()) {
            if (cursor.getInt(typeColumn) != 0) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                groups.addRow(row);
            }
        }
        cursor.close();
        return groups;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        listener.newView(context, view, parent);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        listener.bindView(view, context, cursor);
    }
}
