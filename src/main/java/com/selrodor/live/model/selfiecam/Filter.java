package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;

/**
 * A selfie cam filter of `filterJson`: its name in the carousel and the image drawn over the photo
 * (a bundled `cue_bundle_filename...` name or a URL; null for "no filter").
 */
public class Filter {

    @SerializedName("name")
    private final String name;

    @SerializedName("url")
    private final String url;

    public Filter(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
