/*
 * Shows a modal edit dialog with a message line, a text field, and close and save buttons,
 * configured entirely by the argument bundle that getInstance builds and onCreate reads back. The
 * listener is either the object passed to setObjectListener before attach or else the host
 * activity. It must implement OnEditListener, and onAttach casts it, failing at once if it does
 * not. Save passes the typed text and the VALUE argument to onSave, while Close calls showDialog.
 * Both then hide the keyboard and cancel the dialog.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditFragment extends DialogFragment {

    /**
     * A sentinel input type that selects the hex layout and is never passed to setInputType, so
     * the input settings of that layout apply.
     */
    public static final int HEX_TYPE = 0xFF000001;
    private static final String TAG = "EditFragment";
    private static final String TITLE = "COM.FENNEVIO.MK.BLECONFIGAPP.DIALOG_TITLE";
    private static final String SUBTITLE = "COM.FENNEVIO.MK.BLECONFIGAPP.DIALOG_SUBTTILE";
    private static final String INPUT_TYPE = "COM.FENNEVIO.MK.BLECONFIGAPP.EDIT_INPUT_TYPE";
    private static final String MAX_LENGTH = "COM.FENNEVIO.MK.BLECONFIGAPP.EDIT_MAX_LENGTH";
    private static final String NAME = "COM.FENNEVIO.MK.BLECONFIGAPP.EDIT_NAME";
    private static final String VALUE = "COM.FENNEVIO.MK.BLECONFIGAPP.EDIT_VALUE";
    private OnEditListener mEditListener;
    private String mTitle, mSubTitle;
    private int mInputType;
    private int mMaxLength;
    private String mDefaultEditText;
    /**
     * Opaque VALUE argument, handed back unchanged as the second argument of onSave.
     */
    private String mInputParameters;
    private Object mObjectListener;
    private TextView mTextView;
    private EditText mEditText;
    private Button mCloseButton, mSaveButton;

    public EditFragment() {

    }

    /**
     * Settings travel in the argument bundle rather than in fields, so they survive when the
     * framework recreates the fragment.
     */
    public static EditFragment getInstance(String title, String subTitle, int inputType, int maxLength, String name, String value) {
        EditFragment fragment = new EditFragment();

        //Passing title and subtitle to Edit dialog
        Bundle args = new Bundle();
        args.putString(TITLE, title); //set title to edit dialog
        args.putString(SUBTITLE, subTitle); //set sub title to edit dialog
        args.putInt(INPUT_TYPE, inputType); //set input type to edit dialog
        args.putInt(MAX_LENGTH, maxLength); //set max length to input type dialog
        args.putString(NAME, name); //set default name to edit dialog
        args.putString(VALUE, value); //set default value to edit dialog
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Must be called before the fragment attaches. The field is not saved in the bundle, so a
     * recreated fragment falls back to the activity.
     */
    public void setObjectListener(Object objectListener) {
        this.mObjectListener = objectListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mObjectListener == null)
            mObjectListener = activity;

        try {
            mEditListener = (OnEditListener) mObjectListener;
        } catch (ClassCastException e) {
            // The rethrown exception names the offending object, so a wrong host shows up on
            // attach rather than on the first button press.
            throw new ClassCastException(mObjectListener.toString() + " must implement OnEditListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Recovering title and subtitle to consume it from dialog
        Bundle args = getArguments();
        mTitle = args.getString(TITLE);
        mSubTitle = args.getString(SUBTITLE);
        // When the arguments are missing, the defaults are plain text input and a max length of 0,
        // which means no length filter.
        mInputType = args.getInt(INPUT_TYPE, InputType.TYPE_CLASS_TEXT);
        mMaxLength = args.getInt(MAX_LENGTH, 0);
        mDefaultEditText = args.getString(NAME);
        mInputParameters = args.getString(VALUE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int layout = R.layout.fragment_edit_parameters;
        if (mInputType == HEX_TYPE) {
            // inflate customize edit layout
            layout = R.layout.fragment_edit_hex_parameters;
        }
        // Inflated without a parent because AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(getActivity()).inflate(layout, null);
        builder.setTitle(mTitle);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        // Outside touches do not close the dialog, so it ends through the two buttons (or the
        // system back action).
        alertDialog.setCanceledOnTouchOutside(false);

        mTextView = (TextView) view.findViewById(R.id.param_message);
        mTextView.setText(mSubTitle);

        mEditText = (EditText) view.findViewById(R.id.edit_message);

        if (mInputType != HEX_TYPE) {
            mEditText.setInputType(mInputType);
        }
        if (mMaxLength > 0) {
            // setFilters replaces any filters the layout declared on the field.
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
        }
        // Prefilled from the NAME argument.
        mEditText.setText(mDefaultEditText);

        mCloseButton = (Button) view.findViewById(R.id.action_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View item) {
                if (item.getId() == R.id.action_close) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The listener's showDialog runs before this dialog is cancelled.
                    mEditListener.showDialog();
                    alertDialog.cancel();
                }
            }
        });

        mSaveButton = (Button) view.findViewById(R.id.action_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View item) {
                if (item.getId() == R.id.action_save) {
                    // The raw text is passed through unvalidated; any checking is up to the
                    // listener.
                    mEditListener.onSave(mEditText.getText().toString(), mInputParameters);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    alertDialog.cancel();
                }
            }
        });

        return alertDialog;
    }

    /**
     * Contract for the host: onSave receives the edited text and the opaque value, and showDialog
     * is the close callback.
     */
    public interface OnEditListener {

        void onSave(String name, String params);

        void showDialog();
    }
}
