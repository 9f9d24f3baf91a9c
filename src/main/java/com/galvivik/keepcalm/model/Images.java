package com.galvivik.keepcalm.model;

/**
 * A preset image: its name, which also names its thumbnail in the cache, and its address.
 */
public class Images {
    public String nameImage;
    public String urlImage;

    public Images(String nameImage, String urlImage) {
        this.nameImage = nameImage;
        this.urlImage = urlImage;
    }
}
