package com.galvivik.keepcalm.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvivik.keepcalm.R;

/**
 * A movable background image on the poster: an ImageView drawn through mMatrix, added to the
 * poster layout at the given child index. It starts centred and large enough to cover the poster;
 * the editor's gestures change the scale, rotation and focus fields and rebuild the matrix.
 */
public class ItemBackground {
    public View view;
    public boolean isSelected;
    public Matrix mMatrix = new Matrix();
    public float mScaleFactor = 1f;
    public float mRotationDegrees = 0f;
    public float mFocusX;
    public float mFocusY;
    public int mImageWidth;
    public int mImageHeight;
    public float mAlpha = 1f;
    private final ViewGroup lyPoster;

    public ItemBackground(Activity activity, Bitmap bitmap, int index) {
        lyPoster = activity.findViewById(R.id.lyPoster);
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
        mFocusX = lyPoster.getWidth() / 2f;
        mFocusY = lyPoster.getHeight() / 2f;
        if (mImageWidth > 0 && mImageHeight > 0 && lyPoster.getWidth() > 0) {
            mScaleFactor = Math.max(lyPoster.getWidth() / (float) mImageWidth, lyPoster.getHeight() / (float) mImageHeight);
        }
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postTranslate(mFocusX - mImageWidth * mScaleFactor / 2, mFocusY - mImageHeight * mScaleFactor / 2);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(bitmap);
        imageView.setImageMatrix(mMatrix);
        lyPoster.addView(imageView, index, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view = imageView;
    }

    public void removeView() {
        lyPoster.removeView(view);
    }
}
