/*
 * Backs a ListView with history records. Each row is a ListItemWidget built from the record's
 * labelled display, so favourites show their description as title. Callers edit the list through
 * getItems and then tell the adapter of the change.
 */
package lime.taxi.key.lib.ngui.address.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import lime.taxi.key.lib.ngui.ListItemWidget;
import lime.taxi.key.lib.ngui.address.HistoryAddressRec;

/**
 * History records as ListItemWidget rows. getItems is the live list behind it.
 */
public class HistoryAddressListAdapter extends BaseAdapter {
    private final Context context;
    private final List<HistoryAddressRec> items = new ArrayList<>();

    public HistoryAddressListAdapter(Context context) {
        this.context = context;
    }

    public List<HistoryAddressRec> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryAddressRec getItem(int position) {
        // A position outside the list throws, as List.get does.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a record's id changes when records before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemWidget row = ListItemWidget.create(context, getItem(position).getDisplayAddress());
        // The list handles clicks and long presses (context menu) of its rows.
        row.setClickable(false);
        return row;
    }
}
