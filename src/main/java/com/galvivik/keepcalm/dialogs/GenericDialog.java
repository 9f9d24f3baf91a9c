/*
 * A two-button dialog whose message and button labels come from setDataChangedListener, which must
 * be called before the view is created. The first button calls onClickGenDialogBtnOk and closes
 * the dialog. The second button is shown only when its label is not null and then calls
 * onClickGenDialogBtnCancel and closes; otherwise it is hidden, leaving a single button. With no
 * listener, either button just closes the dialog.
 */
package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.listeners.GenericDialogListener;

public class GenericDialog extends DialogFragment {

    private GenericDialogListener genericDialogListener;
    private String btn1Text, btn2Text;
    private String mainText;


    /**
     * Android recreates fragments through a public no-argument constructor, so one must exist.
     */
    public GenericDialog() {
    }


    public void setDataChangedListener(String mainText, String btn1Text, String btn2Text, GenericDialogListener listener) {
        this.genericDialogListener = listener;
        this.btn1Text = btn1Text;
        this.btn2Text = btn2Text;
        this.mainText = mainText;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The texts and the listener are not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_generic, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        Button btnOK = (Button) view.findViewById(R.id.btn2Ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn2Cancel);
        TextView txtMain = (TextView) view.findViewById(R.id.txtMain);
        txtMain.setText(mainText);


        // The first label is set as given, so a null label leaves the button showing no text.
        btnOK.setText(btn1Text);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (genericDialogListener != null) {
                    genericDialogListener.onClickGenDialogBtnOk();
                }
                dismiss();
            }
        });

        // A null second label selects the one-button form.
        if (btn2Text != null) {
            btnCancel.setText(btn2Text);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (genericDialogListener != null) {
                        genericDialogListener.onClickGenDialogBtnCancel();
                    }
                    dismiss();
                }
            });


        } else {
            // GONE also removes the button's space from the layout, not just its drawing.
            btnCancel.setVisibility(View.GONE);
        }


        return view;
    }
}
