/*
 * Small UI helpers for toasts, the no-permission dialog, a text popup and viewing a local file.
 */
package com.evtatra.control.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evtatra.control.R;

import java.io.File;

public class UIUtil {

    public static void toast(Context ctx, int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 无控制权限提示
     */
    public static void showNoAuthDialog(Activity activity) {
        // The positive button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.prompt)
                .setMessage(R.string.unauth_pc)
                .setPositiveButton(R.string.determine, null)
                .show();
    }

    /**
     * A hint bubble holding text; the caller shows and dismisses it.
     */
    public static PopupWindow createPopupWindow(Context ctx, String text) {
        View view = View.inflate(ctx, R.layout.prompt_dialog, null);
        ((TextView) view.findViewById(R.id.prompt_content)).setText(text);
        // Sized to wrap its content. A PopupWindow is not focusable by default.
        return new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Opens the local file at path with an app that views mimeType.
     */
    public static void intent(Activity activity, String path, String mimeType) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        activity.startActivity(i);
    }
}
