package com.galvivik.keepcalm.model;

/**
 * A category of preset images in the preset store, with the number of images it holds.
 */
public class Category {
    public String name;
    public int count;

    public Category(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
