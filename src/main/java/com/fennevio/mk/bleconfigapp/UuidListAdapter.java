/*
 * Backs a list of requested service UUIDs with a title row at position 0, then one row per entry,
 * or one placeholder row when the list is empty. Entries can only be appended or all cleared, and
 * each change calls notifyDataSetChanged. Each row shows the entry's name and, when it has one,
 * its value in angle brackets.
 */
package com.fennevio.mk.bleconfigapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class UuidListAdapter extends BaseAdapter {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM  = 1;
    private static final int TYPE_EMPTY = 2;

    private final ArrayList<ExtendedUuid> mListValues = new ArrayList<ExtendedUuid>();
    private final Context mContext;

    public UuidListAdapter(Context context) {
        mContext = context;
    }

    /* Add UUID of requested service name
     */
    public void addUuid(ExtendedUuid deviceInfo) {

        // No duplicate check is made, so adding the same entry twice lists it twice.
        mListValues.add(deviceInfo);
        notifyDataSetChanged();

    }

    /* Remove all UUIDs*/
    public void clearUUId() {
        mListValues.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the title row, plus a placeholder when empty: no entries gives 2, two entries
        // give 3.
        if (mListValues.isEmpty()) return 2;
        else return 1 + mListValues.size();
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the title string resource id; other positions return the entry at
        // position - 1, so an empty list's placeholder row must not be passed here.
        return position == 0 ? R.string.uuid_subtitle : mListValues.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only entry rows are enabled; the title and placeholder report no clicks.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TITLE;
        } else if (position == getCount() - 1 && mListValues.isEmpty()) {
            return TYPE_EMPTY;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View oldView, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final int viewType = getItemViewType(position);

        View view = oldView;
        switch (viewType) {
            case TYPE_TITLE: {
                if (view == null) {
                    view = inflater.inflate(R.layout.list_title, parent, false);
                }
                final TextView textView = (TextView) view;
                textView.setText((Integer) getItem(position));
                break;
            }
            case TYPE_EMPTY: {
                if (view == null) {
                    // The placeholder keeps whatever text its layout defines; none is set here.
                    view = inflater.inflate(R.layout.list_empty, parent, false);
                }
                break;
            }

            default: {
                if (view == null) {
                    view = inflater.inflate(R.layout.uuid_list_row, parent, false);

                    final ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) view.findViewById(R.id.name);
                    holder.value = (TextView) view.findViewById(R.id.value);

                    view.setTag(holder);
                }

                // Value must not be null, since isEmpty is called on it below.
                final ExtendedUuid uuid = (ExtendedUuid) getItem(position);
                final ViewHolder holder = (ViewHolder) view.getTag();
                holder.name.setText(uuid.getName());
                // An empty value clears the text, so a recycled row does not keep the previous value.
                if(!uuid.getValue().isEmpty()){
                    holder.value.setText("<"+uuid.getValue()+">");
                } else {
                    holder.value.setText("");
                }
                break;
            }
        }
        return view;
    }

    private class ViewHolder {
        private TextView name;
        private TextView value;
    }
}
