/*
 * Backs the template list view with a title row at position 0, followed by one row per template,
 * or by a single placeholder row when there are none. Templates sit in an in-memory list that the
 * fragment adds to, updates and removes from. Each change calls notifyDataSetChanged so the list
 * redraws. Only template rows are enabled, and each shows the name, an activated marker and a
 * remove button that opens a confirm dialog with this adapter passed along.
 */
package com.fennevio.mk.bleconfigapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class TemplateListAdapter extends BaseAdapter {

    /**
     * View type codes. getViewTypeCount returns 3 to match them, so recycled views are handed only
     * to rows of the same type.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM  = 1;
    private static final int TYPE_EMPTY = 2;

    private final ArrayList<ExtendedTemplate> mListValues = new ArrayList<ExtendedTemplate>();
    private final Context mContext;

    public TemplateListAdapter(Context context) {
        mContext = context;
    }

    /* Add a template or update the selected state of an existing one
     */
    public void addOrUpdateTemplate(ExtendedTemplate deviceInfo) {
        // Lookup uses ExtendedTemplate's equals. When found, only the selected flag is copied onto
        // the stored object, so its other fields change only if the caller passed that same
        // object, as the fragment does.
        int position = mListValues.indexOf(deviceInfo);
        if (position>=0) {
            ExtendedTemplate existing = mListValues.get(position);
            existing.selected = deviceInfo.selected;
            notifyDataSetChanged();
        } else {
            // New templates are appended after those already listed.
            mListValues.add(deviceInfo);
            notifyDataSetChanged();
        }
    }

    /* Remove a template from the list
     */
    public void removeTemplate(ExtendedTemplate deviceInfo) {
        int position = mListValues.indexOf(deviceInfo);
        if (position>=0) {
            mListValues.remove(position);
            notifyDataSetChanged();
        }
    }

    /* Remove all templates
     */
    public void clearDevices() {
        mListValues.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts one title row plus one placeholder when empty: no templates gives 2, three
        // templates give 4.
        if (mListValues.isEmpty()) return 2;
        else return 1 + mListValues.size();
    }

    @Override
    public Object getItem(int position) {
        // Position 0 yields the title string resource id as an Integer. Other positions map to
        // list index position - 1, so the placeholder at position 1 of an empty list must not be
        // passed here.
        return position == 0 ? R.string.template_subtitle : mListValues.get(position - 1);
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
        // Only template rows can be clicked or long clicked, or found by the fragment's index
        // scans.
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
                    view = inflater.inflate(R.layout.list_empty, parent, false);
                    TextView tv = (TextView)view.findViewById(R.id.text);
                    tv.setText(R.string.template_empty);
                }
                break;
            }

            default: {
                final ExtendedTemplate template = (ExtendedTemplate) getItem(position);
                Button remove; 
                
                if (view == null) {
                    view = inflater.inflate(R.layout.template_list_row, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) view.findViewById(R.id.name);
                    holder.activated = (TextView) view.findViewById(R.id.activated);

                    view.setTag(holder);
                    
                    remove = (Button)view.findViewById(R.id.remove);
                } else {
                    remove = (Button)view.findViewById(R.id.remove);
                }
                
                // The listener is set on every bind, so a recycled row's button always refers to
                // this row's template. The click's context must be a BleConfigStartUpActivity.
                remove.setOnClickListener(new View.OnClickListener() { 
                    @Override
                    public void onClick(View v) {
                        BleConfigStartUpActivity activity = (BleConfigStartUpActivity)v.getContext();
                        DialogFragment newFragment = ConfirmFragment.newInstance(ConfirmFragment.REMOVE_CMD, activity.getString(R.string.remove_dialog_title), activity.getString(R.string.remove_dialog_message), template, TemplateListAdapter.this);
                        newFragment.show(activity.getSupportFragmentManager(), "dialog");
                    }

                });
                
                // Selected rows get the grey the long-click handler sets.
                if (!template.selected) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    view.setBackgroundColor(Color.GRAY);
                }
                
                final ViewHolder holder = (ViewHolder) view.getTag();
                holder.name.setText(template.name);
                if (template.activated) {
                    holder.name.setTypeface(null, Typeface.BOLD);
                    holder.activated.setTypeface(null, Typeface.BOLD);
                    holder.activated.setText("Activated");
                    holder.activated.setTextColor(Color.RED);
                    
                    // An activated template's remove button is hidden, so the template can't be
                    // removed from its row until it is deactivated.
                    remove.setActivated(false);
                    remove.setVisibility(View.INVISIBLE);
                } else {
                    holder.name.setTypeface(null, Typeface.NORMAL);
                    holder.activated.setTypeface(null, Typeface.NORMAL);
                    holder.activated.setText("");
                    holder.activated.setTextColor(Color.BLACK);

                    remove.setActivated(true);
                    remove.setVisibility(View.VISIBLE);
                }
                
                break;
            }
        }
        return view;
    }

    /**
     * Caches the two text views of each inflated row so binds skip findViewById; the remove button
     * is still looked up on every bind.
     */
    private class ViewHolder {
        private TextView name;
        private TextView activated;
    }
}
