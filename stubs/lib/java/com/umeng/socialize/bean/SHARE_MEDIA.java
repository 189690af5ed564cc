/**
 * Stand-in for Umeng social share (com.umeng.socialize): the share platforms, with the name the
 * share board shows.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), QQ("QQ"), QZONE("QQ空间"), TENCENT("腾讯微博"),
    SINA("新浪微博"), RENREN("人人网"), DOUBAN("豆瓣");

    private final String mName;

    SHARE_MEDIA(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
