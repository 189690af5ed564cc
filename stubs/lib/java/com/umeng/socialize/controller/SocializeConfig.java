/**
 * Stand-in for Umeng social share (com.umeng.socialize): which platforms the share board shows,
 * and in what order.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
    private List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>();
    private List<SHARE_MEDIA> mOrder = new ArrayList<SHARE_MEDIA>();

    public void setPlatforms(SHARE_MEDIA... platforms) {
        mPlatforms = Arrays.asList(platforms);
    }

    public void setPlatformOrder(SHARE_MEDIA... order) {
        mOrder = Arrays.asList(order);
    }

    /** The platforms, those named in the order first. */
    List<SHARE_MEDIA> getShownPlatforms() {
        List<SHARE_MEDIA> shown = new ArrayList<SHARE_MEDIA>();
        for (SHARE_MEDIA media : mOrder) {
            if (mPlatforms.contains(media)) {
                shown.add(media);
            }
        }
        for (SHARE_MEDIA media : mPlatforms) {
            if (!shown.contains(media)) {
                shown.add(media);
            }
        }
        return shown;
    }
}
