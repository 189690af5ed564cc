package com.evtatra.control;

import static com.evtatra.control.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evtatra.control.model.AppConfig;
import com.evtatra.control.ui.ApplyActivity;
import com.evtatra.control.ui.GuideActivity;
import com.evtatra.control.ui.MainActivity;
import com.evtatra.control.ui.WHomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command ({@code mvn -q test -Dtest=StartApp}): the stand-ins, then a first run of
 * the app as a phone on the PC's Wi-Fi: guide, home, the apply screen it opens (accepted), home with the
 * PC bound and its menu. Each screen is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void firstRun() throws Exception {
        StandIns.onPcWifi();
        // No intent is given: the rule has just reset the app, so this is a first run and
        // MainActivity starts the guide.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuideActivity guide = Screens.next(main, GuideActivity.class);
        Screens.shot(guide, "1-guide");
        ((ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(2, false);
        waitFor(() -> guide.findViewById(R.id.guide_skip) != null);
        Screens.shot(guide, "2-guide-3");
        guide.findViewById(R.id.guide_skip).performClick();
        assertTrue(guide.isFinishing());

        // Home is built by hand from the guide's intent, so the controller is kept for the pause
        // and resume below.
        Intent homeIntent = shadowOf(guide).getNextStartedActivity();
        ActivityController<WHomeActivity> home = Robolectric.buildActivity(WHomeActivity.class, homeIntent).setup();
        // Home opens ApplyActivity for the PC by itself, without any click.
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Screens.shot(home.get(), "3-home");
        ApplyActivity apply = Screens.next(home.get(), ApplyActivity.class);
        Screens.shot(apply, "4-apply");
        apply.findViewById(R.id.apply_yes).performClick();
        waitFor(apply::isFinishing);
        assertEquals(1, standIns.pc.getGranted().size());

        // The home screen comes back to the front (CLEAR_TOP | SINGLE_TOP).
        home.pause().resume();
        TextView count = (TextView) home.get().findViewById(R.id.menu_conn_num);
        // Either sign is enough: the count view is shown, or its text has been set.
        waitFor(() -> count.isShown() || count.length() > 0);
        Screens.shot(home.get(), "5-home-bound");
        home.get().findViewById(R.id.header_reverse).performClick();
        // A click on header_reverse opens the menu, and the menu's PC name becomes visible.
        waitFor(() -> home.get().findViewById(R.id.menu_pc_name).isShown());
        Screens.shot(home.get(), "6-menu");
        // The menu must show the name of the host the phone is now bound to.
        assertEquals(AppConfig.instance().getPhone().getCurHost().getName(),
                ((TextView) home.get().findViewById(R.id.menu_pc_name)).getText().toString());
    }
}
