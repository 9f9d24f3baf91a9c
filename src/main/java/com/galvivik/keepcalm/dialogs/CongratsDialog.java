/*
 * Shows a congratulation dialog whose subtitle gets a second line from the you_remove string. Its
 * button either calls the listener passed to setIsCreateActivity and closes, or, with no listener,
 * opens MenuActivity, closes the dialog and finishes the host activity.
 */
package com.galvivik.keepcalm.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.MenuActivity;
import com.galvivik.keepcalm.R;

public class CongratsDialog extends DialogFragment {

    private boolean isCreateActivity;
    private SetExtrasToCreateActivityListener setExtrasToCreateActivityListener;


    public void setIsCreateActivity(SetExtrasToCreateActivityListener setExtrasToCreateActivityListener) {
        this.setExtrasToCreateActivityListener = setExtrasToCreateActivityListener;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_congrats, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        TextView txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitleffScansDialog);
        // The view is inflated fresh each time, so the line is appended once to the layout's own
        // text.
        txtSubTitle.setText(txtSubTitle.getText() + "\n" + getString(R.string.you_remove));

        Button btnOk = (Button) view.findViewById(R.id.btnRateIt);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A set listener takes over completely: no activity is started or finished in that
                // case.
                if (setExtrasToCreateActivityListener != null) {
                    setExtrasToCreateActivityListener.onSetExtras();
                    dismiss();
                } else {
                    startActivity(new Intent(getActivity(), MenuActivity.class));
                    dismiss();
                    // Finishing the host removes it from the back stack, so going back from the
                    // menu does not return to it.
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    public interface SetExtrasToCreateActivityListener {
        void onSetExtras();
    }
}
