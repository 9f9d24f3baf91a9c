package com.galvivik.keepcalm.listeners;

import com.galvivik.keepcalm.model.Category;

import java.util.List;

/**
 * Receives the preset categories of a type, or null and an error code.
 */
public interface PresetCategoriesListener {
    void onCategoriesGot(List<Category> categories, Integer error);
}
