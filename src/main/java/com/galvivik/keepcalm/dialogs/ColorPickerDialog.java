/*
 * Shows a colour picker in a dialog with no title and a transparent background, starting at the
 * colour passed to setColorPickerDialog, which must be called before the view is created. The pick
 * button reports the picker's colour to the listener and the cancel button reports null; both then
 * close the dialog.
 */
package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.listeners.ColorPickedListener;
import com.rarepebble.colorpicker.ColorPickerView;

public class ColorPickerDialog extends DialogFragment {

    private ColorPickedListener colorPickedListener;
    private ColorPickerView picker;
    /**
     * Boxed, but picker.setColor unboxes it, so it must be set before onCreateView runs.
     */
    private Integer color;


    public void setColorPickerDialog(ColorPickedListener colorPickedListener, int color) {
        this.colorPickedListener = colorPickedListener;
        this.color=color;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colour and the listener are not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_color_picker, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        Button btnPick = (Button) view.findViewById(R.id.btnPickColor);
        picker = (ColorPickerView) view.findViewById(R.id.colorPicker);

        picker.setColor(color);
        // Hides the picker's hex field.
        picker.showHex(false);


        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorPickedListener.onColorPicked(picker.getColor());
                dismiss();
            }
        });

        view.findViewById(R.id.btnCancelPickColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null tells the listener that no colour was chosen, so it must accept null.
                colorPickedListener.onColorPicked(null);
                dismiss();
            }
        });

        return view;
    }
}
