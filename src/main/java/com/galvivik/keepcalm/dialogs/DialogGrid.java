package com.galvivik.keepcalm.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.PosterActivity;
import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.model.Poster;

/**
 * Dialog with a grid of the generic icons; a pick sets the poster's icon, stores it in Poster and
 * readies the icon size bar. The host must be a PosterActivity.
 */
public class DialogGrid extends DialogFragment {
    static final Integer[] icons = {R.drawable.generic_icon_1, R.drawable.generic_icon_2, R.drawable.generic_icon_3,
            R.drawable.generic_icon_4, R.drawable.generic_icon_5, R.drawable.generic_icon_6};
    private ImageView imageView;

    /**
     * Call before showing. Only the generic icons (type Utils.GENERIC_IMAGE_GRID) exist.
     */
    public void setDialogGrid(ImageView imageView, int type) {
        this.imageView = imageView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The icon view is not saved, so a dialog recreated with its screen closes.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_grid, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        GridView grid = (GridView) view.findViewById(R.id.gridIcons);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return icons.length;
            }

            @Override
            public Object getItem(int position) {
                return icons[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : inflater.inflate(R.layout.grid_image, parent, false);
                ((ImageView) row.findViewById(R.id.imgGrid)).setImageResource(icons[position]);
                return row;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                imageView.setImageResource(icons[position]);
                Poster.getInstance().crown = imageView.getDrawable();
                imageView.setVisibility(View.VISIBLE);
                ((PosterActivity) getActivity()).prepareSeekBar();
                dismiss();
            }
        });

        return view;
    }
}
