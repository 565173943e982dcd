/*
 * Feeds a ListView with two sections of Bluetooth devices. The bonded section appears only when it
 * has entries. The scanned section always shows a header, plus a placeholder row when it is empty.
 * getCount, getItem and getItemViewType must map flat row positions onto the two lists the same
 * way, so a layout change has to update all three together. Scan results arrive through
 * addOrUpdateDevice, which merges them by address and re-marks the strongest device, and each
 * change calls notifyDataSetChanged so the list redraws.
 */
package com.fennevio.mk.bleconfigapp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    private final static int TYPE_TITLE = 0;
    private final static int TYPE_ITEM  = 1;
    private final static int TYPE_EMPTY = 2;

    private final Context mContext;
    private ArrayList<ExtendedUuid> mUuids;

    private final ArrayList<ExtendedBluetoothDevice> mListBondedValues = new ArrayList<>();
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();
    /**
     * Reused search key: ArrayList.indexOf calls equals on its argument, so setting this key's
     * address finds the device with that address string without building an
     * ExtendedBluetoothDevice.
     */
    private final ExtendedBluetoothDevice.AddressComparator comparator = new ExtendedBluetoothDevice.AddressComparator();

    public DeviceListAdapter(final Context context, ArrayList<ExtendedUuid> uuids) {
        this.mContext = context;
        this.mUuids = uuids;
    }

    public void addBondedDevice(final ExtendedBluetoothDevice device) {
        mListBondedValues.add(device);
        notifyDataSetChanged();
    }

    /**
     * Finds a bonded device by address and overwrites its RSSI; an unknown address is ignored and
     * causes no redraw.
     */
    public void updateRssiOfBondedDevice(final String address, final int rssi) {
        comparator.address = address;
        final int index = mListBondedValues.indexOf(comparator);
        if (index >= 0) {
            final ExtendedBluetoothDevice previousDevice = mListBondedValues.get(index);
            previousDevice.rssi = rssi;
            // rssiMax recomputes the bold marker over the scanned list only.
            rssiMax();
            notifyDataSetChanged();
        }
    }

    /**
     * Sets isMax on each scanned device whose RSSI matches the list maximum and whose signal
     * percent is above MEDIUM, and clears it on all others; tied devices are all marked.
     */
    private void rssiMax() {

        // This is a floor of -100 dBm. A reading at or below it converts to at most 18 percent
        // ((100 * 27) / 147), which is under MEDIUM, so such a device is never marked in any case.
        int max = -100;

        for (int i = 0; i < mListValues.size(); i++) {
            if (max < mListValues.get(i).rssi) {
                max = mListValues.get(i).rssi;
            }
        }

        for (int i = 0; i < mListValues.size(); i++) {
            final ExtendedBluetoothDevice device = mListValues.get(i);
            // Maps -127..20 dBm linearly onto 0..100 percent; for example, -60 dBm gives 6700 /
            // 147 = 45.
            final int percentSignal = (int) ((100.0f * (127.0f + device.rssi)) / (127.0f + 20.0f));
            // If the maximum is -55 dBm, every device reading -55 is marked, since its 48 percent
            // is above MEDIUM (28).
            if (percentSignal > ExtendedBluetoothDevice.MEDIUM && Math.abs(device.rssi) == Math
                    .abs(max)) {
                device.isMax = true;
            } else {
                device.isMax = false;
            }
        }
    }

    public void addOrUpdateDevice(final ExtendedBluetoothDevice device) {
        // Devices already listed as bonded are ignored here.
        final boolean cached = mListBondedValues.contains(device);
        if (!cached) {
            // indexOf uses ExtendedBluetoothDevice.equals, which compares addresses, so a repeat
            // scan of the same device updates the existing entry instead of adding a duplicate.
            final int index = mListValues.indexOf(device);
            if (index >= 0) {
                final ExtendedBluetoothDevice previousDevice = mListValues.get(index);
                // Only the RSSI is copied; the other fields of the new scan result are dropped.
                previousDevice.rssi = device.rssi;
                rssiMax();
                notifyDataSetChanged();
            } else {
                rssiMax();
                // New devices are appended, so the scanned rows appear in order of first sighting.
                mListValues.add(device);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties only the scanned section; bonded devices stay listed.
     */
    public void clearDevices() {
        mListValues.clear();
        notifyDataSetChanged();
    }

    /**
     * The {@link #getCount()} method must be overridden to include headers into list count
     */
    @Override
    public int getCount() {
        final int bondedHeader = 1;
        final int bondedSize = mListBondedValues.size() + bondedHeader;
        // an empty scanned list still shows its header plus an "empty" row
        final int scannedHeader = mListValues.isEmpty() ? 2 : 1;
        final int scannedSize = mListValues.size() + scannedHeader;

        // Example: 2 bonded and 0 scanned give 3 + 2 = 5 rows (bonded title, two devices, scanned
        // title, empty row).
        return (bondedSize != bondedHeader ? bondedSize : 0) + scannedSize;
    }

    @Override
    public Object getItem(final int position) {
        // Returns a string resource id (Integer) for a header row or an ExtendedBluetoothDevice
        // for a device row; getView uses the view type to pick the matching cast.
        final int bondedHeader = 1;
        final int bondedSize = mListBondedValues.size() + bondedHeader;

        if (mListBondedValues.isEmpty()) {
            // list without Bonded section
            if (position == 0)
                return R.string.scanner_subtitle__not_bonded;
            // Without a bonded section, position 1 maps to scanned index 0.
            return mListValues.get(position - bondedHeader);
        } else {
            // normal list with Bonded section
            if (position == 0)
                return R.string.scanner_subtitle_bonded;
            if (position < bondedSize)
                return mListBondedValues.get(position - bondedHeader);
            if (position == bondedSize)
                return R.string.scanner_subtitle__not_bonded;
            // Example with 2 bonded devices: bondedSize is 3, the scanned header sits at position
            // 3, and position 4 maps to scanned index 0.
            return mListValues.get(position - bondedSize - 1);
        }
    }

    @Override
    public int getViewTypeCount() {
        // One count per TYPE_ constant, so the ListView hands back a recycled convertView only to
        // a row of the same type.
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Only device rows respond to clicks; titles and the placeholder do not.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getItemViewType(final int position) {
        // Section headers are titles; the last row is the empty placeholder when no device was scanned
        if (position == 0 || (!mListBondedValues.isEmpty() && position == mListBondedValues.size() + 1))
            return TYPE_TITLE;
        // The placeholder exists only while the scanned list is empty, and it is always the final
        // row.
        if (position == getCount() - 1 && mListValues.isEmpty())
            return TYPE_EMPTY;
        return TYPE_ITEM;
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids shift when devices are inserted before a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_TITLE: {
                // A recycled title view keeps its layout, and only its text is replaced.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.list_title, parent, false);

                final TextView title = (TextView) convertView;
                title.setText((Integer) getItem(position));
                break;
            }
            case TYPE_EMPTY: {
                // The placeholder text never changes, so it is set once when the view is inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_empty, parent, false);

                    final TextView text = (TextView) convertView.findViewById(R.id.text);
                    text.setText(R.string.scanner_empty);
                }
                break;
            }
            default: {
                if (convertView == null) {
                    // Here we are creating a new device row view.
                    convertView = inflater.inflate(R.layout.device_list_row, parent, false);

                    // create view holder to store reference to child views to reduce execution time
                    final ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.address = (TextView) convertView.findViewById(R.id.address);
                    holder.rssi = (ImageView) convertView.findViewById(R.id.rssi);
                    holder.rssi_value = (TextView) convertView.findViewById(R.id.rssi_value);
                    holder.quality_value = (TextView) convertView.findViewById(R.id.quality_value);
                    convertView.setTag(holder);
                }

                final ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();

                // Set appropriate name
                if (device.uuid == null) {
                    holder.name.setText(device.device.getName());
                } else {
                    // A uuid with no default match, such as 00A1, shows as "<name> - OEM <A1>".
                    holder.name
                            .setText(device.device.getName() + " - " + ExtendedUuid.getAppBrand(device.uuid));
                }
                // The typeface is set in both branches because a recycled row may still carry bold
                // from an earlier device.
                if (device.isMax) {
                    holder.name.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.name.setTypeface(null, Typeface.NORMAL);
                }
                holder.address.setText(device.device.getAddress());

                // Bonded devices that carry NO_RSSI hide all signal views; scanned devices always
                // show them.
                if (!device.isBonded || device.rssi != ScannerFragment.NO_RSSI) {
                    // The same mapping as in rssiMax: -60 dBm gives 45 percent, which falls in the
                    // "(Medium)" band.
                    final int rssiPercent = (int) (100.0f * (127.0f + device.rssi) / (127.0f + 20.0f));
                    holder.rssi.setImageLevel(rssiPercent);
                    holder.rssi.setVisibility(View.VISIBLE);
                    holder.rssi_value.setVisibility(View.VISIBLE);
                    holder.quality_value.setVisibility(View.VISIBLE);
                    holder.rssi_value.setText(String.format("%ddBm", device.rssi));
                    // The bands are: up to 10 percent shows "No Signal" in place of the dBm text,
                    // 11 to 28 is Weak, 29 to 45 is Medium, and above 45 is Good; for example,
                    // -113 dBm gives 1400 / 147 = 9.
                    if (rssiPercent <= ExtendedBluetoothDevice.WEAK) {
                        holder.rssi_value.setText("No Signal");
                        // Cleared so a recycled row does not keep an old quality label.
                        holder.quality_value.setText("");
                    } else if (rssiPercent > ExtendedBluetoothDevice.WEAK && rssiPercent <= ExtendedBluetoothDevice.MEDIUM) {
                        holder.quality_value.setText("(Weak)");
                    } else if (rssiPercent > ExtendedBluetoothDevice.MEDIUM && rssiPercent <= ExtendedBluetoothDevice.GOOD) {
                        holder.quality_value.setText("(Medium)");
                    } else {
                        holder.quality_value.setText("(Good)");
                    }
                } else {
                    // GONE rather than INVISIBLE, so hidden signal views take no room in the row.
                    holder.rssi.setVisibility(View.GONE);
                    holder.rssi_value.setVisibility(View.GONE);
                    holder.quality_value.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Stored as the row view's tag at inflation and read back on every bind of that recycled row.
     */
    private class ViewHolder {
        private TextView name;
        private TextView address;
        private ImageView rssi;
        private TextView rssi_value;
        private TextView quality_value;
    }
}
