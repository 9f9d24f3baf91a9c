/*
 * Feeds categories to a list view, one row per category showing its image, its name and its count
 * in parentheses. A row's image is loaded from the app cache directory as "<name>.png" when Utils
 * reports that file downloaded. Otherwise the image is cleared and, while the static flag
 * FirebaseController.donwloadingImageCategories is false, a category download is requested. Its
 * completion callback refreshes the whole list, so getView runs again and re-checks the cache. The
 * one-argument constructor starts with an empty list and resets that flag, and setItems later
 * supplies the rows.
 */
package com.galvivik.keepcalm.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galvivik.keepcalm.R;
import com.galvivik.keepcalm.model.Category;
import com.galvivik.keepcalm.utils.FirebaseController;
import com.galvivik.keepcalm.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterCategories extends BaseAdapter {


    Activity activity;


    private LayoutInflater inflater;
    List<Category> categories;

    /**
     * The given list is stored by reference, so later changes to it appear after
     * notifyDataSetChanged.
     */
    public ListAdapterCategories(Activity activity, List<Category> items) {
        super();
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = items;
    }

    public ListAdapterCategories(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = new ArrayList<>();
        // Resetting the shared flag lets the first row without a cached image request a download
        // again.
        FirebaseController.donwloadingImageCategories = false;
    }

    /**
     * The list must not be null, since getCount calls size on it; notifyDataSetChanged redraws the
     * visible rows.
     */
    public void setItems(List<Category> items) {
        this.categories = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    public Category getCategoryAtPosition(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderCategories holder;
        View rowView = convertView;
        // A row is inflated and its views looked up only when none is passed in for reuse; the
        // holder kept in the tag saves those lookups on recycled rows.
        if (rowView == null) {
            holder = new ViewHolderCategories();
            rowView = inflater.inflate(R.layout.row_category, null);
            holder.txtNumberOfImg = (TextView) rowView.findViewById(R.id.txtNumberOfImg);
            holder.txtCategory = (TextView) rowView.findViewById(R.id.txtCategory);
            holder.imgCategory = (AppCompatImageView) rowView.findViewById(R.id.imgCategory);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolderCategories) rowView.getTag();
        }

        Category category = categories.get(position);
        setImageCategory(activity, holder.imgCategory, category);
        holder.txtCategory.setText(category.name);
        // For example, a count of 12 shows as "(12)".
        holder.txtNumberOfImg.setText("(" + category.count + ")");

        return rowView;
    }

    private void setImageCategory(Activity activity, AppCompatImageView imgCategory, Category category ) {
        if(Utils.isFileDownloaded(activity, category.name)) {
            Picasso.get().load("file://"+activity.getCacheDir()+"/" + category.name + ".png").placeholder(R.drawable.place_holder_fresco).into(imgCategory);
        } else {
            // Clearing the image keeps a recycled row from showing the previous category's picture
            // while its own file is missing.
            imgCategory.setImageResource(R.color.transparent);
            if(!FirebaseController.donwloadingImageCategories) {
                FirebaseController.getCategoryZip(activity, category, new FirebaseController.DownloadCompletedListener() {
                    @Override
                    public void onDownloadCompletedGot() {
                        // The refresh makes every visible row re-check the cache, so rows whose
                        // files have arrived now load them.
                        ListAdapterCategories.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public static class ViewHolderCategories {
        AppCompatImageView imgCategory;
        TextView txtCategory, txtNumberOfImg;
    }

}
