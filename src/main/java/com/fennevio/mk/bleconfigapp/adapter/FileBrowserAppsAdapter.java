/*
 * Shows each name of R.array.dfu_app_file_browser as one text row, with the icon at the same index
 * in ICONS. The position doubles as the item id, so a picked position can index both the names and
 * the matching action array.
 */
package com.fennevio.mk.bleconfigapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennevio.mk.bleconfigapp.R;

/** File-browser apps, in the order of R.array.dfu_app_file_browser and its action array. */
public class FileBrowserAppsAdapter extends BaseAdapter {
    /**
     * Paired with the names array by index, because getView reads ICONS[position]. The names array
     * may therefore hold at most five entries.
     */
    private static final int[] ICONS = { R.drawable.app_drive, R.drawable.app_file_browser,
            R.drawable.app_file_manager, R.drawable.app_google_play, R.drawable.app_total_commander };

    private final LayoutInflater mInflater;
    private final String[] mNames;

    public FileBrowserAppsAdapter(final Context context) {
        mInflater = LayoutInflater.from(context);
        mNames = context.getResources().getStringArray(R.array.dfu_app_file_browser);
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The root of the row layout must be a TextView for
        // this cast to work.
        final TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.app_file_browser_item, parent, false));
        view.setText(mNames[position]);
        view.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
        return view;
    }
}
