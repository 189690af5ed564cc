package com.evtatra.control.utils;

import android.app.Activity;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

/**
 * Share set-up before the share board opens. The platforms themselves are chosen on the
 * controller's config by the screens; these calls have nothing more to register.
 */
public class ShareUtil {

    public static void initWeiXinShare(Activity activity) {
    }

    public static void initQQShare(Activity activity) {
    }

    public static void initQZoneShare(Activity activity) {
    }

    /**
     * Sets image as the media the controller shares when its board opens.
     */
    public static void setShareContent(UMSocialService controller, Activity activity, UMImage image) {
        controller.setShareMedia(image);
    }
}
