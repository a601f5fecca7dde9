package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * A cursor adapter whose rows are made and bound by the screen's listener; the listener also
 * hears when the cursor changes. Filtering runs the given query provider.
 */
public class MemberCursorAdapter extends CursorAdapter {

    public interface CursorListener {
        View newView(Context context, Cursor cursor, ViewGroup parent);

        void bindView(View view, Context context, Cursor cursor);

        void onChanged();
    }

    private final CursorListener listener;

    public MemberCursorAdapter(Context context, Cursor cursor, CursorListener listener) {
        super(context, cursor, 0);
        this.listener = listener;
    }

    public void setFilterProvider(FilterQueryProvider provider) {
        setFilterQueryProvider(provider);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        listener.onChanged();
        return old;
    }

    /** Closes the cursor and empties the list. */
    public void release() {
        changeCursor(null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return listener.newView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        listener.bindView(view, context, cursor);
    }
}
