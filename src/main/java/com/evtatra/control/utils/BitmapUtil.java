/*
 * Shows remote images in ImageViews through Universal Image Loader and keeps each successfully
 * loaded bitmap in a per-instance map keyed by URL. display serves from that map while the stored
 * bitmap is still usable. Otherwise it starts a load whose listener stores the result back into
 * the map. recycle frees every stored bitmap and empties the map, after which display loads each
 * image again.
 */
package com.evtatra.control.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapUtil {

    private Map<String, Bitmap> mBitmapMap = new HashMap<>();
    private static ImageLoader sImageLoader;

    public static ImageLoader getImageLoader(){
        if(sImageLoader == null){
            sImageLoader = ImageLoader.getInstance();
        }
        return sImageLoader;
    }

    public void display(Context context, ImageView iv, String url) {
        if(mBitmapMap.containsKey(url)){
            Bitmap bitmap = mBitmapMap.get(url);
            // A recycled bitmap can't be drawn, so its entry is dropped and the image is loaded
            // again.
            if(!bitmap.isRecycled()) {
                iv.setImageBitmap(mBitmapMap.get(url));
                return;
            }else{
                mBitmapMap.remove(url);
            }
        }
        // Clearing first keeps a reused view from showing its previous image while the load runs.
        iv.setImageBitmap(null);
        getImageLoader().displayImage(url, iv, getOptions(), new AnimateFirstDisplayListener());
    }

    public void recycle() {
        Iterator<String> iterator= mBitmapMap.keySet().iterator();
        while(iterator.hasNext()){
            Bitmap bitmap = mBitmapMap.get(iterator.next());
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        mBitmapMap.clear();
    }

    public static DisplayImageOptions getOptions() {
        // Memory caching is turned off because loaded bitmaps are kept in mBitmapMap instead.
        // RGB_565 uses 2 bytes per pixel instead of 4.
        return new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true).showImageOnLoading(null)
                .showImageOnFail(null).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                mBitmapMap.put(imageUri, loadedImage);
                ImageView imageView = (ImageView) view;
                Object tag = imageView.getTag();
                // The bitmap is already stored in the map. The view's tag then decides what shows:
                // an Integer tag shows that resource instead, and a String tag that differs from
                // imageUri means the view now wants another URL, so it is cleared. Otherwise the
                // bitmap fades in over 500 ms.
                if(tag.getClass() == Integer.class){
                    imageView.setImageResource((Integer) tag);
                }else if(tag.getClass() == String.class && !tag.equals(imageUri)){
                    imageView.setImageBitmap(null);
                }else {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                }
            }
        }
    }

}
