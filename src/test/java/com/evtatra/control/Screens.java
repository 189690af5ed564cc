package com.evtatra.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evtatra.control.db.SPDao;
import com.evtatra.control.ui.ApplyActivity;
import com.evtatra.control.ui.MainActivity;
import com.evtatra.control.ui.WHomeActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Moves through the app's screens the way the app starts them, and writes what a screen shows to
 * target/screens/&lt;name&gt;.png (the test class needs {@code @GraphicsMode(NATIVE)} for that).
 */
public class Screens {

    /** Starts an activity as the system would, through onResume. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() also makes the window visible, so the views get laid out and have the size that
        // shot draws at.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity that from started, which must be of the given type, started in turn. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing class names makes a missing or different start fail with both names in the
        // message. A null intent gives null here rather than a NullPointerException.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        // The started intent is passed on, so the next screen gets the extras the app put in it.
        return start(type, intent);
    }

    /** A later run on the PC's Wi-Fi: home opens ApplyActivity for the PC by itself; accepting binds it and home comes back. */
    public static WHomeActivity boundHome() {
        StandIns.onPcWifi();
        // With this key false, MainActivity goes to home rather than the guide, as the next line
        // asserts.
        SPDao.getInstance().putValue("frist_install_app_key", false);
        WHomeActivity home = next(start(MainActivity.class, null), WHomeActivity.class);
        // Home opens ApplyActivity only after its own work. Peeking leaves that intent in place
        // for next to take.
        assertTrue(StandIns.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        ApplyActivity apply = next(home, ApplyActivity.class);
        apply.findViewById(R.id.apply_yes).performClick();
        assertTrue(StandIns.waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null));
        return next(apply, WHomeActivity.class);
    }

    public static void shot(Activity activity, String name) throws Exception {
        shot(activity.getWindow().getDecorView().getRootView(), name);
    }

    /** Draws a view, e.g. a dialog's window: {@code dialog.getWindow().getDecorView()}. */
    public static void shot(View view, String name) throws Exception {
        // A view that has not been laid out has width or height 0, and createBitmap throws on
        // that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
