/*
 * Browses eight preset entries with left and right arrows that wrap around, and on select passes
 * the shown preset's drawable to the hosting PosterActivity. The last entry is a marker, not a
 * background: when it is shown, the button reads "Show Extra Images" and select calls
 * showBgPresetActivity instead. itemList holds the shown index and is read by all three click
 * handlers. The host must be a PosterActivity, since the handlers cast getActivity to it.
 */
package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.PosterActivity;
import com.galvivik.keepcalm.R;

public class DialogPreset extends DialogFragment {
    private ImageView imgPreset, btnPresetDialogLeft, btnPresetDialogRigth;
    private Button btnPresetDialogSelect;
    private int itemList;
    /**
     * Order matters: the marker entry must stay last, because every handler tests for it with
     * presets.length - 1.
     */
    static final Integer[] presets = {R.drawable.preset_1, R.drawable.preset_2, R.drawable.preset_4, R.drawable.preset_5, R.drawable.preset_6, R.drawable.preset_8, R.drawable.preset_9, R.drawable.ic_preset_extra};

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_preset, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        imgPreset = (ImageView) view.findViewById(R.id.imgPreset);
        btnPresetDialogSelect = (Button) view.findViewById(R.id.btnPresetDialogSelect);
        btnPresetDialogRigth = (ImageView) view.findViewById(R.id.btnPresetDialogRigth);
        btnPresetDialogLeft = (ImageView) view.findViewById(R.id.btnPresetDialogLeft);
        setViews();

        // Each new view starts at index 0; the handlers read itemList only when clicked, so
        // setting it after setViews is enough.
        itemList = 0;


        return view;
    }

    private void setViews() {

        btnPresetDialogSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With eight entries, index 7 is the marker that opens the extra images.
                if (itemList == presets.length - 1) {
                    ((PosterActivity) getActivity()).showBgPresetActivity();
                } else {
                    ((PosterActivity) getActivity()).onClickPreseBg(presets[itemList]);
                }
                dismiss();
            }
        });

        btnPresetDialogRigth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving right from the last index wraps to 0; from 6 it reaches 7, the marker.
                if (itemList < presets.length - 1) {
                    itemList++;
                } else {
                    itemList = 0;
                }
                if (itemList == presets.length - 1) {
                    btnPresetDialogSelect.setText("Show Extra Images");
                } else {
                    btnPresetDialogSelect.setText("Select");
                }
                // The image is set only after a click, so the layout must provide what is shown at
                // index 0 before the first click.
                imgPreset.setImageDrawable(getResources().getDrawable(presets[itemList]));
            }
        });

        btnPresetDialogLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving left from 0 wraps to the last index, the marker entry.
                if (itemList > 0) {
                    itemList--;
                } else {
                    itemList = presets.length - 1;
                }
                if (itemList == presets.length - 1) {
                    btnPresetDialogSelect.setText("Show Extra Images");
                } else {
                    btnPresetDialogSelect.setText("Select");
                }
                imgPreset.setImageDrawable(getResources().getDrawable(presets[itemList]));
            }
        });

    }


}
