package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.listeners.RemoveAdsDialogListener;

/**
 * Dialog offering to remove the ads; its button hands on to the listener.
 */
public class RemoveAdsDialog extends DialogFragment {

    private RemoveAdsDialogListener removeAdsDialogListener;

    /**
     * Call before showing.
     */
    public void setArguments(RemoveAdsDialogListener removeAdsDialogListener) {
        this.removeAdsDialogListener = removeAdsDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_remove_ads, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        view.findViewById(R.id.btnRemoveAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                removeAdsDialogListener.onClickClose();
            }
        });

        return view;
    }
}
