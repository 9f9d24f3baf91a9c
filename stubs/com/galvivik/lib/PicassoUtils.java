package com.galvivik.lib;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the maker's Picasso helper: hands the load on to Picasso and reports the bitmap.
 * Must be called on the main thread.
 */
public class PicassoUtils {

    public interface BitmapListener {
        void onBitmapGot(Bitmap bitmap);
    }

    /**
     * Picasso keeps only weak references to its targets, so pending ones are held here.
     */
    private static final Set<Target> pendingTargets = new HashSet<>();

    public static void setBitmap(String url, final BitmapListener listener) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pendingTargets.remove(this);
                listener.onBitmapGot(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pendingTargets.remove(this);
                Log.e("PicassoUtils", "could not load " + url, e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pendingTargets.add(target);
        Picasso.get().load(url).into(target);
    }
}
