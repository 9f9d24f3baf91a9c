/*
 * Lists the names from the fonts string array, each drawn in its own typeface, and passes the
 * chosen typeface to the hosting PosterActivity before closing. Entry i of the array must match
 * the asset in case i of both switches, the click handler's and the adapter's. Each maps positions
 * 0 to 9 to the same ten files under assets/fonts. A position outside 0 to 9 gets no typeface: its
 * row uses the default font and a click on it passes null. The host must be a PosterActivity,
 * since the click handler casts getActivity to it.
 */
package com.galvivik.keepcalm.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.keepcalm.PosterActivity;
import com.galvivik.keepcalm.R;

public class DialogFont extends DialogFragment {
    private ListView listViewFilter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.list_filter, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        prepareViews(view);

        return view;
    }


    private void prepareViews(View view) {

        // Looks up the list in the inflated layout before prepareListFilter uses it, so the two
        // calls must stay in this order.
        listViewFilter = (ListView) view.findViewById(R.id.listViewFilter);
        prepareListFilter();
    }


    protected void prepareListFilter() {
        listViewFilter.setVisibility(View.VISIBLE);
        // The order of this array decides which asset each row uses, through the position switches
        // below.
        String[] data = getResources().getStringArray(R.array.fonts);

        // getActivity is passed as the context because CustomAdapter casts it back to Activity to
        // get its layout inflater.
        CustomAdapter viewAdapter = new CustomAdapter(getActivity(), R.layout.list_element, data);

        listViewFilter.setAdapter(viewAdapter);

        listViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Stays null for any position above 9.
                Typeface font = null;

                // For example, a click on row 5 loads kubus.otf, the only OpenType file here; row
                // 0 loads keepcalm.ttf.
                switch (i) {
                    case 0:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/keepcalm.ttf");
                        break;
                    case 1:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/gotham.ttf");
                        break;
                    case 2:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/hutan.ttf");
                        break;
                    case 3:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/kalysterine.ttf");
                        break;
                    case 4:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/thunder.ttf");
                        break;
                    case 5:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/kubus.otf");
                        break;

                    case 6:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/hotflash.ttf");
                        break;
                    case 7:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/university.ttf");
                        break;
                    case 8:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/dubbingstar.ttf");
                        break;
                    case 9:
                        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/casper.ttf");
                        break;
                }

                ((PosterActivity) getActivity()).onClickTextFontFrag(font);
                // The font goes to the activity first; the dialog closes only after that call
                // returns.
                dismiss();

            }
        });
    }


    private class CustomAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutResourceId;
        /**
         * A separate reference to the names, read by position in getView.
         */
        String data[] = null;

        public CustomAdapter(Context context, int layoutResourceId, String[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            // Starts as null for each bind, so a row outside the switch gets the default font
            // rather than keeping a recycled row's font.
            Typeface font = null;

            if (row == null) {
                // The context must be an Activity, since it is cast here.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // Inflating against the parent without attaching applies the row's layout
                // parameters while leaving attachment to the list.
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new Holder();
                holder.txtTitle = (TextView) row.findViewById(R.id.text1);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            String text = data[position];
            holder.txtTitle.setText(text);

            // Each time a row is bound, its typeface is loaded from the asset file again.
            switch (position) {
                case 0:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/keepcalm.ttf");
                    break;
                case 1:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/gotham.ttf");
                    break;
                case 2:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/hutan.ttf");
                    break;
                case 3:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/kalysterine.ttf");
                    break;
                case 4:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/thunder.ttf");
                    break;

                case 5:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/kubus.otf");
                    break;
                case 6:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/hotflash.ttf");
                    break;
                case 7:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/university.ttf");
                    break;
                case 8:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/dubbingstar.ttf");
                    break;
                case 9:
                    font = Typeface.createFromAsset(getContext().getAssets(), "fonts/casper.ttf");
                    break;

            }

            // A null typeface gives the text view the default font.
            holder.txtTitle.setTypeface(font);


            return row;
        }


        class Holder {
            TextView txtTitle;
        }
    }
}
