package com.galvivik.keepcalm.managers;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the two captures of the finished poster, with and without its background. Callers reach
 * the one instance as Manager.Companion.getInstance(context).
 */
public class Manager {
    public static final Companion Companion = new Companion();

    private Bitmap posterWithBg;
    private Bitmap posterWithoutBg;

    public static final class Companion {
        private Manager instance;

        private Companion() {
        }

        public synchronized Manager getInstance(Context context) {
            if (instance == null) {
                instance = new Manager();
            }
            return instance;
        }
    }

    public Bitmap getPosterWithBg() {
        return posterWithBg;
    }

    public void setPosterWithBg(Bitmap posterWithBg) {
        this.posterWithBg = posterWithBg;
    }

    public Bitmap getPosterWithoutBg() {
        return posterWithoutBg;
    }

    public void setPosterWithoutBg(Bitmap posterWithoutBg) {
        this.posterWithoutBg = posterWithoutBg;
    }
}
