/*
 * Application subclass that, when the process starts, stores the application context and the
 * default display in static fields, configures the shared ImageLoader and creates the file cache
 * root directory. The static getters give code without a Context access to both. The display
 * helpers compare sizes against the screen. All of them read fields that onCreate sets, so they
 * return null or throw if called before it runs.
 */
package com.evtatra.control.common;

import android.app.Application;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.evtatra.control.utils.FileUtil;

public class ControlApp extends Application {
    /**
     * Static so that DBDao and SPDao can get a Context through getCtx without one being passed in.
     */
    private static Context sCtx;
    private static Display sDisplay;

    @Override
    public void onCreate() {
        super.onCreate();

        sCtx = getApplicationContext();
        sDisplay = ((WindowManager) sCtx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        //init image loader
        initImageLoader(sCtx);
        //create file cache dir
        FileUtil.createRootDir(sCtx);
    }


    public static Context getCtx() {
        return sCtx;
    }

    public static Display getDefaultDisplay(){
        return sDisplay;
    }

    /**
     * True only when both dimensions match exactly: for example, 720 by 1280 against a 720 by 1280
     * screen is true, and 1280 by 720 is false.
     */
    public static boolean isDisplay(int width, int height){
        return (width == sDisplay.getWidth() && height == sDisplay.getHeight());
    }

    public static boolean isOverDisplayHeight(int height){
        return (height > sDisplay.getHeight());
    }

    private void initImageLoader(Context ctx) {
        // Weak references for the memory cache, one size per image in memory, MD5-named disk files
        // capped at 52,428,800 bytes, and LIFO order so the most recently requested images load
        // first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }
}
