/*
 * Shows a dialog listing saved templates and lets the user open, create, activate or deactivate
 * one. Each key in a properties file becomes a template, and the name stored in shared preferences
 * marks the activated one. A long click selects a row and relabels the create button to activate
 * or deactivate, and that label then decides what the button does. The cancel button either clears
 * the selection or closes the dialog. Plain row taps and the create path hand control to the host
 * activity through the listener.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Properties;

public class TemplateFragment extends DialogFragment {

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface OnTemplateListener {
        /**
         * Called after the dialog is cancelled, when the create button is pressed with no row
         * selected.
         */
        void onTemplateCreate();
        /**
         * Called after the dialog is cancelled, with the template of the tapped row.
         */
        void onTemplateSelected(ExtendedTemplate extendedTemplate);     
    }

    private static final String TAG = "TemplateFragment";
    private OnTemplateListener mTemplateListener;
    private TemplateListAdapter mAdapter;
    private Button mCreateActivateButton;
    private Button mCancelButton;
    /**
     * Properties read from the templates file in onCreateDialog; stays null if loading returned
     * null.
     */
    Properties mProp;
    public TextView mTextViewName;
    
    /**
     * Returns a new fragment with no arguments; the listener is bound later in onAttach.
     */
    public static TemplateFragment getInstance(Context context) {
        TemplateFragment fragment = new TemplateFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnTemplateListener, otherwise attaching fails with a
        // ClassCastException naming the activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Make sure activity implements to callback
            mTemplateListener = (OnTemplateListener) activity;
        }
        catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnTemplateSelectedListener and OnTemplateCreateListener");
        }
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the adapter position of the first enabled row whose template is selected, or -1 if
     * there is none. Position 0 is the title row and is never enabled, so any found row is at
     * least 1. With three templates the rows are positions 1 to 3, which is why callers test for
     * greater than 0. Needs mAdapter, so call it only after onCreateDialog.
     */
    public int getSelectedIndex() {
        int i;
        
        for (i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.isEnabled(i)) {
                ExtendedTemplate template = (ExtendedTemplate) mAdapter.getItem(i);
                if (template.selected == true) {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Same scan as getSelectedIndex, but for the activated flag; returns -1 when no template is
     * activated.
     */
    public int getActivatedIndex() {
        int i;
        
        for (i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.isEnabled(i)) {
                ExtendedTemplate template = (ExtendedTemplate) mAdapter.getItem(i);
                if (template.activated == true) {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        final View dialogView = inflate.inflate(R.layout.fragment_template_selection, null);

        // Initialize the ListView with Adapter
        ListView listview = (ListView) dialogView.findViewById(android.R.id.list);

        listview.setEmptyView(dialogView.findViewById(android.R.id.empty));
        // A fresh adapter is built each time the dialog is created, so the rows are refilled from
        // the properties file below.
        mAdapter = new TemplateListAdapter(getActivity());
        listview.setAdapter(mAdapter);

        builder.setTitle(R.string.template_title);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        mCreateActivateButton = (Button) dialogView.findViewById(R.id.action_create);
        mCreateActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label set by the long click handler drives this button: activate or
                // deactivate while a row is selected, create otherwise.
                if (v.getId() == R.id.action_create) {
                    int selectedIndex, activatedIndex;

                    selectedIndex = getSelectedIndex();
                    activatedIndex = getActivatedIndex();
                    
                    if (selectedIndex > 0) {
                        if (activatedIndex > 0) {
                            // Only one template may stay activated, so a different activated one
                            // is cleared first. When the selected row is itself the activated one,
                            // nothing changes here.
                            if (selectedIndex != activatedIndex) {
                            // Force the activated template to de-activate
                            ExtendedTemplate es = (ExtendedTemplate) mAdapter.getItem(activatedIndex);
                            es.activated = false;
                            
                            mAdapter.addOrUpdateTemplate(es);
                            }
                        }
                        
                        // The selection is dropped in both branches below, and the row is written
                        // back through the adapter at the end.
                        ExtendedTemplate es = (ExtendedTemplate) mAdapter.getItem(selectedIndex);
                        es.selected = false;
                        
                        SharedPreferences settings=getActivity().getSharedPreferences(BleConfigStartUpActivity.TEMPLATE_PROPERTIES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // An activate label marks the template and stores its name. Any other
                        // label, such as deactivate, clears the flag and stores an empty name.
                        if (mCreateActivateButton.getText().equals(getString(R.string.template_action_activate))) {
                            es.activated = true; 
                            
                            mCreateActivateButton.setText(R.string.template_action_create);
                            editor.putString(BleConfigStartUpActivity.TEMPLATE_NAME, es.name);
                        } else {
                            es.activated = false; 
                            
                            mCreateActivateButton.setText(R.string.template_action_create);
                            editor.putString(BleConfigStartUpActivity.TEMPLATE_NAME, "");                        
                        }
                        // With the selection gone, the cancel button goes back to closing the
                        // dialog.
                        mCancelButton.setText(R.string.template_action_close);
                        // apply writes the preferences in the background; showTemplateName is
                        // called right after.
                        editor.apply();
                        ((BleConfigStartUpActivity) getActivity()).showTemplateName();
                        mAdapter.addOrUpdateTemplate(es);
                    } else {
                        // With nothing selected the button acts as create, and the dialog closes
                        // before the host is told.
                        dialog.cancel();
                        mTemplateListener.onTemplateCreate();
                    }
                }
            }
        });        

        mCancelButton = (Button) dialogView.findViewById(R.id.action_cancel);
        mCancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.action_cancel) {
                    // While a row is selected, the create button reads activate or deactivate and
                    // cancel only drops the selection; with any other label, cancel closes the
                    // dialog.
                    if (mCreateActivateButton.getText().equals(getString(R.string.template_action_activate)) ||
                        mCreateActivateButton.getText().equals(getString(R.string.template_action_deactivate))) {
                        int index;
                        
                        index = getSelectedIndex();
                        // Only a found selected row is cleared; the cancel label returns to close
                        // in either case.
                        if (index > 0) {
                            ExtendedTemplate es = (ExtendedTemplate) mAdapter.getItem(index);
                            es.selected = false;
                            mAdapter.addOrUpdateTemplate(es);
                            mCreateActivateButton.setText(R.string.template_action_create);
                        }
                        mCancelButton.setText(R.string.template_action_close);
                    } else {
                        dialog.cancel();
                    }
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a template row closes the dialog and hands that row's template to the
                // host; disabled title and placeholder rows report no clicks.
                if (view.getId() != R.id.remove) {
                    dialog.cancel();
                    mTemplateListener.onTemplateSelected((ExtendedTemplate) mAdapter.getItem(position));
                }
            }
        });
        
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Clear all other templates' selected state
                int index = getSelectedIndex();
                
                // Only one row stays selected, so a different previously selected row is cleared
                // before the pressed row is toggled.
                if (index > 0 && index != position) {
                    ExtendedTemplate es = (ExtendedTemplate) mAdapter.getItem(index);
                    es.selected = false;
                    mAdapter.addOrUpdateTemplate(es);
                }
                
                // Pressing an unselected row selects it and labels the button by its activated
                // state. Pressing the selected row again clears it and restores the create label.
                ExtendedTemplate es = (ExtendedTemplate) mAdapter.getItem(position);
                if (es.selected == false) {
                    es.selected = true;
                    view.setBackgroundColor(Color.GRAY);
                    if (es.activated == true) {
                        mCreateActivateButton.setText(R.string.template_action_deactivate);
                    } else {
                        mCreateActivateButton.setText(R.string.template_action_activate);
                    }
                }
                else {
                    es.selected = false;
                    view.setBackgroundColor(Color.GRAY);
                    
                    mCreateActivateButton.setText(R.string.template_action_create);
                }
                
                // Cancel reads cancel after any long click, but its handler decides by the create
                // button's label, so after a deselect it still closes the dialog.
                mCancelButton.setText(R.string.template_action_cancel);
                
                mAdapter.addOrUpdateTemplate(es);
                
                // Returning true consumes the long press, so it is not also delivered as a plain
                // item click.
                return true;
            }       
        });
        
        // The templates file is read from the app's files directory under the name held by
        // BleConfigStartUpActivity.
        mProp = BleConfigStartUpActivity.loadProperties(getActivity().getFilesDir().getPath()
                + "/" + BleConfigStartUpActivity.mPropertiesFile);
        if (mProp != null) {
            Enumeration<?> p;
            String activated;

            SharedPreferences settings = getActivity().getApplicationContext()
                    .getSharedPreferences(BleConfigStartUpActivity.TEMPLATE_PROPERTIES, Context.MODE_PRIVATE);
            // Name of the activated template, or empty when none was stored.
            activated = settings.getString(BleConfigStartUpActivity.TEMPLATE_NAME, "");

            p = mProp.propertyNames();
            while (p.hasMoreElements ()) {
                String name = p.nextElement().toString();
                // Each key becomes one template built from the key and its value. Properties
                // enumeration order is not sorted, so row order is not alphabetical.
                ExtendedTemplate es = new ExtendedTemplate(name, mProp.getProperty(name));
                // An exact, case-sensitive match against the stored name marks the activated
                // template.
                if (activated.equals(name)) {
                    es.activated = true; 
                }
                mAdapter.addOrUpdateTemplate(es);
            }
        }
        
        return dialog;
    }
}
