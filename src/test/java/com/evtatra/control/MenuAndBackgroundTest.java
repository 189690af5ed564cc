/*
 * Robolectric tests that drive the home screen's side menu and the background PermanentService,
 * checking results through shared preferences, toasts, started activities and the AppConfig
 * singleton. Most tests start from a bound home with the menu open, click an entry, and inspect
 * the screen it leads to. Service tests build PermanentService from the intent the app itself
 * queued, picked out by its int key, and keep the controller in a field so the @After method
 * destroys it. Work done off the main thread is polled with StandIns.waitFor, and queued
 * main-looper work is run with idle().
 */
package com.evtatra.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.ui.CGameActivity;
import com.evtatra.control.ui.MainActivity;
import com.evtatra.control.ui.SAboutActviity;
import com.evtatra.control.ui.SFeedbackActivity;
import com.evtatra.control.ui.SProblemActivity;
import com.evtatra.control.ui.SShareActivity;
import com.evtatra.control.ui.SSwitchActivity;
import com.evtatra.control.ui.WContentActivity;
import com.evtatra.control.ui.WHomeActivity;
import com.evtatra.control.ui.WSuccessActviity;
import com.evtatra.control.ui.WiFiActivity;
import com.umeng.fb.FeedbackAgent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Feedback, FAQ, update check and companion app from home's menu; heartbeat; network change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuAndBackgroundTest {
    /**
     * Tests steer the app through this rule's pc and cloud objects, stopping, restarting or
     * reconfiguring them mid-test.
     */
    @Rule
    public StandIns standIns = new StandIns();
    /**
     * Set only by the service tests; stays null elsewhere, so stopService skips the destroy.
     */
    private ServiceController<PermanentService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy(); // stops the heartbeat thread
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A later run on the PC's Wi-Fi: start, home, accept the LAN PC, back home with the menu open. */
    private static WHomeActivity boundHome() {
        WHomeActivity home = Screens.boundHome();
        // header_reverse opens the menu, so the menu item ids can be clicked afterwards.
        home.findViewById(R.id.header_reverse).performClick();
        return home;
    }

    private static <T extends Activity> T fromMenu(WHomeActivity home, int item, Class<T> type) {
        // The expected class is passed on so the caller gets the typed screen without a cast.
        home.findViewById(item).performClick();
        return Screens.next(home, type);
    }

    /** The service started with the given key since the last call, as the system would start it. */
    private static Intent startedService(int key) {
        // Drains queued service starts until one carries the wanted key; for example, with keys 3
        // then 4 queued, asking for 4 discards the 3 intent, which later calls can no longer see.
        // An intent without the extra reads as 0.
        Intent it;
        do {
            it = shadowOf(app()).getNextStartedService();
        } while (it != null && it.getIntExtra("permanent_sevice_key", 0) != key);
        // An empty queue yields null, which fails here instead of building a service from nothing.
        assertNotNull(it);
        return it;
    }

    private static SharedPreferences feedback() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences(FeedbackAgent.PREFS, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void feedbackSendsReplyAndContact() throws Exception {
        WHomeActivity home = boundHome();
        SFeedbackActivity screen = fromMenu(home, R.id.menu_feedback, SFeedbackActivity.class);
        ((EditText) screen.findViewById(R.id.feedback_content)).setText("关机后无法唤醒");
        ((EditText) screen.findViewById(R.id.feedback_contact)).setText("qq 12345");
        Screens.shot(screen, "feedback");
        // header_oper sends the form; the screen finishing shows the feedback was accepted.
        screen.findViewById(R.id.header_oper).performClick();
        assertTrue(screen.isFinishing());
        // The reply text is stored as a JSON array string under "replies".
        assertEquals("[\"关机后无法唤醒\"]", feedback().getString("replies", null));
        assertEquals("qq 12345", new FeedbackAgent(app()).getUserInfo().getContact().get("plain"));
        // the next visit shows the saved contact
        assertEquals("qq 12345", text(fromMenu(home, R.id.menu_feedback, SFeedbackActivity.class), R.id.feedback_contact));
    }

    @Test
    public void blankFeedbackIsNotSent() {
        SFeedbackActivity screen = fromMenu(boundHome(), R.id.menu_feedback, SFeedbackActivity.class);
        ((EditText) screen.findViewById(R.id.feedback_content)).setText("   ");
        screen.findViewById(R.id.header_oper).performClick();
        // Whitespace-only content must neither close the screen nor write a "replies" key.
        assertFalse(screen.isFinishing());
        assertNull(feedback().getString("replies", null));
    }

    @Test
    public void faqShowsTheShippedQuestions() throws Exception {
        SProblemActivity screen = fromMenu(boundHome(), R.id.menu_problem, SProblemActivity.class);
        assertEquals(screen.getString(R.string.common_problem), text(screen, R.id.header_title));
        ViewGroup list = screen.findViewById(R.id.problem_container);
        assertEquals(4, list.getChildCount());
        assertEquals("为什么找不到我的电脑？",
                ((TextView) list.getChildAt(0).findViewById(R.id.problem_title)).getText().toString());
        assertTrue(((TextView) list.getChildAt(3).findViewById(R.id.problem_content)).getText().toString()
                .startsWith("可以。"));
        Screens.shot(screen, "faq");
    }

    @Test
    public void menuChecksForUpdateAndOpensCompanionApp() throws Exception {
        WHomeActivity home = boundHome();
        // Cleared so the toast checked below can only come from the update click.
        ShadowToast.reset();
        home.findViewById(R.id.menu_update_app).performClick();
        // The toast is posted to the main looper, so it appears only once that looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.client_last_version), ShadowToast.getTextOfLatestToast());
        Screens.shot(home, "menu");
        home.findViewById(R.id.menu_open_wifi_universal).performClick();
        // The companion app is opened by an explicit component, not by an action.
        assertEquals(new ComponentName("com.evtatra.universal", "com.evtatra.universal.ui.MainActivity"),
                shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void heartbeatFollowsTheCloud() throws Exception {
        SSwitchActivity pcs = fromMenu(boundHome(), R.id.menu_switch_pc, SSwitchActivity.class);
        // Key 3 picks the service start queued once the switch list was opened.
        service = Robolectric.buildService(PermanentService.class, startedService(3)).create().startCommand(0, 1);
        // Rows appearing in the list show that the heartbeat's result reached the open screen.
        assertTrue(StandIns.waitFor(() -> ((ViewGroup) pcs.findViewById(R.id.sswitch_list)).getChildCount() > 0));
        standIns.cloud.setNextGetTime(2);
        // The cloud's value 2 arrives as 2000 in AppConfig, so the app scales it by a thousand.
        assertTrue(StandIns.waitFor(() -> AppConfig.instance().getPollTimeInterval() == 2000));
        // Stopping and then restarting the pc must flip isLinePC both ways.
        standIns.pc.stop();
        assertTrue(StandIns.waitFor(() -> !AppConfig.instance().isLinePC()));
        standIns.pc.start();
        assertTrue(StandIns.waitFor(() -> AppConfig.instance().isLinePC()));
    }

    @Test
    public void networkChangeLosesAndFindsTheLanPc() throws Exception {
        boundHome();
        // The same Host object is checked later, so the app must update it in place rather than
        // replace it.
        Host bound = AppConfig.instance().getPhone().getCurHost();
        StandIns.offPcWifi();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Key 4 is the start queued by the connectivity broadcast.
        service = Robolectric.buildService(PermanentService.class, startedService(4)).create().startCommand(0, 1);
        assertTrue(StandIns.waitFor(() -> !bound.isLocalNetwork()));
        assertNull(AppConfig.instance().getLocHost());

        StandIns.onPcWifi();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh key-4 intent is delivered to the running service with start id 2, rather than
        // building a second service.
        service.withIntent(startedService(4)).startCommand(0, 2);
        assertTrue(StandIns.waitFor(() -> bound.isLocalNetwork()));
        // After returning to the PC's Wi-Fi, the first LAN host must be the rule's pc.
        assertEquals(standIns.pc.getPcid(), AppConfig.instance().getLocHost().get(0).getHostId());
    }

    @Test
    public void screensNothingStartsOpen() throws Exception {
        StandIns.onPcWifi();
        CGameActivity game = Screens.start(CGameActivity.class, null);
        assertEquals(game.getString(R.string.game_update), text(game, R.id.header_title));
        Screens.shot(game, "cgame");
        WifiConfiguration saved = new WifiConfiguration();
        // Android stores SSIDs in double quotes, so the saved network gives WiFiActivity an entry
        // to list.
        saved.SSID = "\"Saved-WiFi\"";
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        Screens.shot(Screens.start(WiFiActivity.class, null), "wifi");
        SShareActivity share = Screens.start(SShareActivity.class, null);
        assertEquals(share.getString(R.string.share), text(share, R.id.header_title));
        Screens.shot(share, "sshare");
        // These screens are only required to open without finishing at once.
        for (Class<? extends Activity> type : List.of(SAboutActviity.class, WContentActivity.class,
                WSuccessActviity.class)) {
            assertFalse(Screens.start(type, null).isFinishing());
        }
    }
}
