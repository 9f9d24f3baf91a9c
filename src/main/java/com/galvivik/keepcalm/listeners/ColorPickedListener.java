package com.galvivik.keepcalm.listeners;

/**
 * Receives the colour picked in ColorPickerDialog, or null when it was cancelled.
 */
public interface ColorPickedListener {
    void onColorPicked(Integer color);
}
