/*
 * Application class that initialises the shared library with the tracking id and the font
 * game.ttf, and installs multidex support.
 */
package com.galvivik.keepcalm;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.galvivik.lib.GalvivikLib;

public class MyApplication extends MultiDexApplication {


    @Override
    public void onCreate() {
        super.onCreate();
        GalvivikLib.initializeGalvivikLib(this, getString(R.string.ga_trackingId), "game.ttf");
        try {
            // Class.forName loads and initialises AsyncTask during application start; any failure
            // is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
