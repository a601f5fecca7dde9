package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items whose rows are made by the screen's provider.
 */
public class SettingListAdapter extends BaseAdapter {

    public interface ListItemViewProvider {
        View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent);
    }

    private List<?> items;
    private final ListItemViewProvider provider;

    public SettingListAdapter(List<?> items, ListItemViewProvider provider) {
        this.items = items != null ? items : new ArrayList<Object>();
        this.provider = provider;
    }

    public void setItems(List<?> items) {
        this.items = items != null ? items : new ArrayList<Object>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return provider.getView(this, position, convertView, parent);
    }
}
