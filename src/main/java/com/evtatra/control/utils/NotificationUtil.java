/*
 * Shows upload and download progress notifications with a custom layout. Each Notification is kept
 * in notifyMap under its id, so later progress calls can rebuild its view and post it again. The
 * expected order is getNotifyId for a fresh id, then notifyDownload or notifyUpload to post at 0%,
 * then repeated update calls until percent reaches exactly 1.0, which removes the notification.
 * Every method except cancelNotify is synchronized on the class, so id generation, map writes and
 * updates from different threads run one at a time.
 */
package com.evtatra.control.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.evtatra.control.R;
import com.evtatra.control.common.ControlApp;

import java.io.File;
import java.util.HashMap;

public class NotificationUtil {

    /**
     * Last id handed out. It starts at 100, so the first getNotifyId call returns 101.
     */
    private static int sNotifyID = 100;
    /**
     * Maps each notify id to its posted Notification; the update methods read from it and the two
     * post methods write to it.
     */
    public static HashMap<Integer, Notification> notifyMap = new HashMap<Integer, Notification>();

    /**
     * Removes the notification from the status bar by id only; the entry in notifyMap is left as
     * it is.
     */
    public static void cancelNotify(int notifyID) {
        NotificationManager notificationManager = (NotificationManager) ControlApp.getCtx()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyID);
    }

    public synchronized static void notifyDownload(Context context, String title, String path,
            int notifyID) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE); // 获取系统服务

        // 第一步是对Notification的属性进行配置
        long when = System.currentTimeMillis();
        // 构建完整的Notification对象
        Notification notification = new Notification(android.R.drawable.stat_sys_download, title,
                when);

        // 第二步就是对Notification的显示效果进行配置
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Cleared here, then replaced further down by the open-file PendingIntent before the
        // notification is posted.
        notification.contentIntent = null; // 设置Notification对应的意图
        RemoteViews notifyViews = new RemoteViews(context.getPackageName(),
                R.layout.download_layout);
        notifyViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
        notifyViews.setViewVisibility(R.id.txtProcess, View.VISIBLE);
        notifyViews.setTextViewText(R.id.download_des, title);
        notifyViews.setTextViewText(R.id.txtProcess, "0%");
        // The bar's maximum is 100, so the update methods convert a 0–1 fraction into a
        // whole-number position out of 100.
        notifyViews.setProgressBar(R.id.progress_bar, 100, 0, false);
        notification.contentView = notifyViews;

        Uri uri = Uri.fromFile(new File(path));

        Intent i = new Intent(Intent.ACTION_VIEW);

        i.setDataAndType(uri, FileUtil.getDataType(path));

        // 点击通知时打开下载的文件
        notification.contentIntent = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_ONE_SHOT);

        // Stored before posting so that updateDownloadNotify can find this object under the same
        // id.
        notifyMap.put(notifyID, notification);

        notificationManager.notify(notifyID, notification);

    }

    public synchronized static void notifyUpload(Context context, String title, int notifyID) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE); // 获取系统服务

        // 第一步是对Notification的属性进行配置
        long when = System.currentTimeMillis();
        // 构建完整的Notification对象
        Notification notification = new Notification(android.R.drawable.stat_sys_upload, title, when);

        // 第二步就是对Notification的显示效果进行配置
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = null; // 设置Notification对应的意图
        RemoteViews notifyViews = new RemoteViews(context.getPackageName(),
                R.layout.upload_layout);
        notifyViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
        notifyViews.setViewVisibility(R.id.txtProcess, View.VISIBLE);
        notifyViews.setTextViewText(R.id.upload_des, title);
        notifyViews.setTextViewText(R.id.txtProcess, "0%");
        notifyViews.setProgressBar(R.id.progress_bar, 100, 0, false);
        notification.contentView = notifyViews;

        Intent i = new Intent("xxxx");
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        notification.contentIntent = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_ONE_SHOT);

        notifyMap.put(notifyID, notification);
        notificationManager.notify(notifyID, notification);
    }

    /**
     * notifyId must be one already posted by notifyUpload, because the Notification is fetched
     * from notifyMap and its tickerText is reused as the label. The constructor set that
     * tickerText from title. percent is a fraction: 0.4567 gives (int) 45.67 = 45, shown as "45%"
     * with the bar at 45 of 100.
     */
    public synchronized static void updateUploadNotify(double percent, int notifyId) {
        NotificationManager mNotificationManager = (NotificationManager) ControlApp.getCtx()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification myNotification = notifyMap.get(notifyId);
        // A new RemoteViews each time: actions set on the old one would pile up with every update.
        RemoteViews notifyViews = new RemoteViews(ControlApp.getCtx().getPackageName(), R.layout.upload_layout);
        notifyViews.setTextViewText(R.id.upload_des, myNotification.tickerText);
        notifyViews.setProgressBar(R.id.progress_bar, 100, (int) (percent * 100),
                false);
        notifyViews.setTextViewText(R.id.txtProcess, ((int) (percent * 100)) + "%");
        myNotification.contentView = notifyViews;
        mNotificationManager.notify(notifyId, myNotification);
        // Only an exact 1.0 removes the notification. The icon is changed on the stored object,
        // and cancelNotify then clears it from the status bar.
        if (percent == 1.0) {

            myNotification.icon = android.R.drawable.stat_sys_upload_done;
            cancelNotify(notifyId);
        }
    }

    /**
     * Follows the same steps as updateUploadNotify but with the download layout and the
     * download_des label. notifyId must come from an earlier notifyDownload call.
     */
    public synchronized static void updateDownloadNotify(double percent, int notifyId) {
        NotificationManager mNotificationManager = (NotificationManager) ControlApp.getCtx()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification myNotification = notifyMap.get(notifyId);
        // A new RemoteViews each time: actions set on the old one would pile up with every update.
        RemoteViews notifyViews = new RemoteViews(ControlApp.getCtx().getPackageName(), R.layout.download_layout);
        notifyViews.setTextViewText(R.id.download_des, myNotification.tickerText);
        notifyViews.setProgressBar(R.id.progress_bar, 100, (int) (percent * 100),
                false);
        notifyViews.setTextViewText(R.id.txtProcess, ((int) (percent * 100)) + "%");
        myNotification.contentView = notifyViews;
        mNotificationManager.notify(notifyId, myNotification);
        if (percent == 1.0) {
            myNotification.icon = android.R.drawable.stat_sys_download_done;
            cancelNotify(notifyId);
        }

    }

    /**
     * Pre-increment under the class lock gives each caller a distinct id; successive calls return
     * 101, 102, 103 and so on.
     */
    public synchronized static int getNotifyId() {
        return ++sNotifyID;
    }
}
