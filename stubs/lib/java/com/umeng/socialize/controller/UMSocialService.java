/**
 * Stand-in for Umeng social share (com.umeng.socialize): the share board is a plain list dialog of
 * the configured platforms; picking one only closes it, nothing is shared. It keeps the media to share.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.List;

public class UMSocialService {
    private final SocializeConfig mConfig = new SocializeConfig();
    private AlertDialog mBoard;
    private UMImage mMedia;

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareMedia(UMImage media) {
        mMedia = media;
    }

    public UMImage getShareMedia() {
        return mMedia;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        List<SHARE_MEDIA> platforms = mConfig.getShownPlatforms();
        String[] names = new String[platforms.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = platforms.get(i).toString();
        }
        mBoard = new AlertDialog.Builder(activity).setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public void dismissShareBoard() {
        if (mBoard != null && mBoard.isShowing()) {
            mBoard.dismiss();
        }
        mBoard = null;
    }
}
