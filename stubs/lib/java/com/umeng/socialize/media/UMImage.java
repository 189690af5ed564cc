package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Umeng social share (com.umeng.socialize): an image to share, made from a file;
 * nothing is shared, so the file is not kept.
 */
public class UMImage {
    public UMImage(Context context, File file) {
    }
}
