/*
 * Fills a grid with images named by the items; each cell loads "<nameImage>.png" from the cache
 * directory when Utils reports it downloaded. When a cell's file is missing, the cell is cleared,
 * the shared progress bar is shown and, while FirebaseController.donwloadingPage is false, the zip
 * named by fileZipName is requested. The completion callback clears that flag and refreshes the
 * grid, so every cell re-checks the cache. The constructor resets the flag so that a new adapter
 * can start a download.
 */
package com.galvivik.keepcalm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.model.Images;
import com.galvivik.keepcalm.utils.FirebaseController;
import com.galvivik.keepcalm.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ListAdapterPresetImages extends BaseAdapter {


    private Activity activity;
    private LayoutInflater inflater;
    private List<Images> items;
    private ProgressBar progressBar;
    private String fileZipName;


    public ListAdapterPresetImages(Activity activity, ProgressBar progressBar, List<Images> items, String fileZipName) {
        FirebaseController.donwloadingPage = false;
        this.items = items;
        this.activity = activity;
        this.fileZipName = fileZipName;
        this.progressBar = progressBar;
        // With a null activity no inflater is created, and setImage always takes the download
        // branch.
        if (activity != null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.grid_image, null);
            holder.img = (AppCompatImageView) rowView.findViewById(R.id.imgGrid);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // A null entry leaves the cell as it was inflated or recycled, with no new image set.
        if (items.get(position) != null) {
            setImage(holder.img, items.get(position).nameImage);
        }
        return rowView;
    }

    private void setImage(AppCompatImageView img, String nameImage) {
        if(activity != null && Utils.isFileDownloaded(activity, nameImage)) {
            // One progress bar serves all cells, so any cell that finds its file hides it.
            progressBar.setVisibility(View.GONE);
            Picasso.get().load("file://"+activity.getCacheDir()+"/" + nameImage + ".png").placeholder(R.drawable.place_holder_fresco).into(img);
        } else {
            img.setImageResource(R.color.transparent);
            if(!FirebaseController.donwloadingPage) {
                progressBar.setVisibility(View.VISIBLE);
                FirebaseController.getPageZip(activity, fileZipName, new FirebaseController.DownloadCompletedListener() {
                    @Override
                    public void onDownloadCompletedGot() {
                        // Clearing the flag lets a later missing file request the zip again.
                        FirebaseController.donwloadingPage = false;
                        ListAdapterPresetImages.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public static class ViewHolder {
        AppCompatImageView img;
    }
}
