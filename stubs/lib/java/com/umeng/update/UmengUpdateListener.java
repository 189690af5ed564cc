/**
 * Stand-in for Umeng update (com.umeng.update): told the result of an update check.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    /** updateStatus 1 means no update. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
