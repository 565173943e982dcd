/*
 * Fills a list dialog with ExtendedUuid.getUuids() and then the OEM entry. A click on a row goes
 * back to the ParametersFragment given to getInstance: the OEM entry opens its editor, and any
 * other ExtendedUuid passes its value to updateUuid. The picker is dismissed before either call.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * UUID picker of the parameters dialog: lists the known brands and the OEM entry. A brand is
 * handed to ParametersFragment.updateUuid, the OEM entry opens its edit dialog.
 */
public class UuidFragment extends DialogFragment {

    private ParametersFragment mParametersFragment;

    public static UuidFragment getInstance(ParametersFragment parametersFragment) {
        final UuidFragment fragment = new UuidFragment();
        // The parameters fragment is kept only in this field and not in the arguments bundle, so
        // it is set only when the fragment is made through getInstance.
        fragment.mParametersFragment = parametersFragment;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_uuid_selection, null);
        final ListView listview = (ListView) dialogView.findViewById(android.R.id.list);
        final UuidListAdapter adapter = new UuidListAdapter(getActivity());
        for (ExtendedUuid uuid : ExtendedUuid.getUuids()) {
            adapter.addUuid(uuid);
        }
        // Appended last, so the OEM entry always follows every known brand in the list.
        adapter.addUuid(ExtendedUuid.OEM_APP_LABEL);
        listview.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.uuid_title)
                .setView(dialogView).create();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Object item = adapter.getItem(position);
                // A row that is not an ExtendedUuid does nothing and leaves the dialog open.
                if (!(item instanceof ExtendedUuid)) {
                    return;
                }
                dialog.dismiss();
                // The check compares identity, so only the OEM_APP_LABEL instance itself counts as
                // the OEM entry, and any other ExtendedUuid is treated as a brand.
                if (item == ExtendedUuid.OEM_APP_LABEL) {
                    mParametersFragment.openOemEditDialog();
                } else {
                    mParametersFragment.updateUuid(((ExtendedUuid) item).getValue());
                }
            }
        });
        return dialog;
    }
}
