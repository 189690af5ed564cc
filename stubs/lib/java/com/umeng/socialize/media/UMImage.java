/**
 * Stand-in for Umeng social share (com.umeng.socialize): an image to share, made from a file.
 */
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {
    private final File mFile;

    public UMImage(Context context, File file) {
        mFile = file;
    }

    public File asFileImage() {
        return mFile;
    }
}
