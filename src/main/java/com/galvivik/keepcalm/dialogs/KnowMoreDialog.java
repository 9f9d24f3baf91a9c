package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.R;

/**
 * Dialog shown before an action of the extras: watch a video to use it once, know more about the
 * extras, or cancel.
 */
public class KnowMoreDialog extends DialogFragment {

    private ExtrasOrUseItemListener listener;

    public void setListener(ExtrasOrUseItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_know_more, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Each button closes the dialog before the listener runs, so the listener may open another
        // dialog or screen.
        view.findViewById(R.id.btnKnowMoreShowAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onShowAd();
            }
        });
        view.findViewById(R.id.btnKnowMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onKnowMore();
            }
        });
        view.findViewById(R.id.btnKnowMoreCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });

        return view;
    }

    public interface ExtrasOrUseItemListener {
        void onShowAd();

        void onKnowMore();

        void onCancel();
    }
}
