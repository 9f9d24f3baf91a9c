package com.galvivik.keepcalm.model;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The poster being edited, kept across the editor's screens; a null field is not set.
 */
public class Poster {
    private static Poster instance;

    public String txtKeep;
    public String txtAnd;
    public String txtCarry;
    public Integer txtColor;
    public Typeface font;
    public Integer crownColor;
    public Drawable crown;
    public Drawable backround;
    public Integer bgColor;

    public static synchronized Poster getInstance() {
        if (instance == null) {
            instance = new Poster();
        }
        return instance;
    }

    public void empty() {
        txtKeep = null;
        txtAnd = null;
        txtCarry = null;
        txtColor = null;
        font = null;
        crownColor = null;
        crown = null;
        backround = null;
        bgColor = null;
    }
}
