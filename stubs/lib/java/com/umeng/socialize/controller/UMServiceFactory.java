package com.umeng.socialize.controller;

/**
 * Stand-in for Umeng social share (com.umeng.socialize): hands out a share service.
 */
public class UMServiceFactory {
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
