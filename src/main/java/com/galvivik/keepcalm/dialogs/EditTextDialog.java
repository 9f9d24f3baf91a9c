/*
 * Shows a text field prefilled with the text from setListener, with the cursor at the end. OK
 * reports the edited text to the listener and cancel reports null; both close the dialog first,
 * and a null listener just closes it.
 */
package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.R;

public class EditTextDialog extends DialogFragment {

    private EditTextListener editTextListener;
    /**
     * A null text leaves the field empty, since the text view treats null as empty text.
     */
    private String text;
    

    public void setListener(EditTextListener editTextListener, String text) {
        this.editTextListener = editTextListener;
        this.text = text;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text and the listener are not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_set_text, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        Button btnOK = (Button) view.findViewById(R.id.btnOKTextEdit);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancelTextEdit);
        final EditText editText = (EditText) view.findViewById(R.id.editText);

        editText.setText(text);
        // Places the cursor after the last character; for "Keep calm", length 9 puts it at
        // position 9.
        editText.setSelection(editText.getText().length());

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss comes before the callback, so the listener runs while the dialog is
                // already closing; the field is still read through the held reference.
                dismiss();
                if (editTextListener != null) {
                    editTextListener.onTextEdited(editText.getText().toString());
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (editTextListener != null) {
                    // Null marks a cancel, as distinct from a cleared field, which reports an
                    // empty string.
                    editTextListener.onTextEdited(null);
                }
            }
        });

        return view;
    }


    public interface EditTextListener {
        void onTextEdited(String text);
    }
}
