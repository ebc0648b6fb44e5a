/*
 * Stand-in for droidfu's ImageLoader, written for this project from its one caller
 * (StartActivity.onCreate): initialize only prepares the image cache directory.
 * Nothing in the app loads images through it.
 */
package com.github.droidfu.imageloader;

import android.content.Context;

import java.io.File;

public class ImageLoader {

    /** Creates the image cache directory in the app's cache dir if it is missing. */
    public static void initialize(Context context) {
        new File(context.getCacheDir(), "droidfu/imagecache").mkdirs();
    }
}
