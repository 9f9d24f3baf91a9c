package com.galvivik.keepcalm.listeners;

import com.galvivik.keepcalm.model.Images;

import java.util.List;

/**
 * Receives preset images, or null and an error code.
 */
public interface CategoryImagesListener {
    void onImagesGot(List<Images> images, Integer error);
}
