/**
 * Stand-in for Umeng social share (com.umeng.socialize): hands out a share service.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
