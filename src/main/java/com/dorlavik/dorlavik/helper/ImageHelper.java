package com.dorlavik.dorlavik.helper;

import android.content.Context;

/** Kept by deal.DealImageActivity; nothing is called on it. */
public class ImageHelper {
    Context context;

    public ImageHelper(Context context) {
        this.context = context;
    }
}
