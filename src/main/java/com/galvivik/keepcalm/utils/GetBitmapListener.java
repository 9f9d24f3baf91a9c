package com.galvivik.keepcalm.utils;

import android.graphics.Bitmap;

/**
 * Receives a view captured into a bitmap.
 */
public interface GetBitmapListener {
    void onBitmapGot(Bitmap bitmap);
}
