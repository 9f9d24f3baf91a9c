package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.listeners.GenericDialogListener;

/**
 * Dialog asking whether the print carries the poster's background: OK is with it, Cancel without.
 */
public class SelectProductDialog extends DialogFragment {

    private GenericDialogListener genericDialogListener;

    public void setGenericDialogListener(GenericDialogListener genericDialogListener) {
        this.genericDialogListener = genericDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_select_product, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        view.findViewById(R.id.btnProductWithBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                genericDialogListener.onClickGenDialogBtnOk();
            }
        });
        view.findViewById(R.id.btnProductNoBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                genericDialogListener.onClickGenDialogBtnCancel();
            }
        });

        return view;
    }
}
