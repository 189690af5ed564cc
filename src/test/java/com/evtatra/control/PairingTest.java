/*
 * Robolectric tests for launch, phone registration, the two PC lists (HomeActivity from home's
 * title, SSwitchActivity from the menu), applying for control, choosing, renaming and forgetting
 * PCs, and home's menu. launch sets the first-install flag, runs MainActivity, optionally walks
 * the guide, and builds WHomeActivity from the intent that results. savedPcs adds two authorised
 * hosts to the database and picks the network before launching. The helpers rows, tapRow and
 * swipeAndTap read and drive the lists. State is shared through the AppConfig, SPDao and DBDao
 * singletons and the standIns rule, and asynchronous results are polled with waitFor.
 */
package com.evtatra.control;

import static com.evtatra.control.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtatra.control.db.DBDao;
import com.evtatra.control.db.SPDao;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.Phone;
import com.evtatra.control.ui.ApplyActivity;
import com.evtatra.control.ui.GuideActivity;
import com.evtatra.control.ui.HomeActivity;
import com.evtatra.control.ui.JuniorActivity;
import com.evtatra.control.ui.MainActivity;
import com.evtatra.control.ui.SFeedbackActivity;
import com.evtatra.control.ui.SProblemActivity;
import com.evtatra.control.ui.SSetActivity;
import com.evtatra.control.ui.SSwitchActivity;
import com.evtatra.control.ui.WHomeActivity;
import com.evtatra.control.utils.AuthUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Launch, registration, the PC lists, applying for control, switching, renaming/forgetting, home's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {
    /**
     * Saved with id 7, which is not the rule's pc, so the lists show it as offline and remote.
     */
    private static final String OTHER = "办公室电脑";

    @Rule
    public StandIns standIns = new StandIns();

    /** Launches the app; returns the home screen MainActivity leads to (directly or through the guide). */
    private static ActivityController<WHomeActivity> launch(boolean firstRun) {
        // This key, spelled as the app reads it, decides whether MainActivity routes through the
        // guide.
        SPDao.getInstance().putValue("frist_install_app_key", firstRun);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only routes: it finishes and leaves the next screen's intent queued.
        assertTrue(main.isFinishing());
        Intent it = shadowOf(main).getNextStartedActivity();
        if (firstRun) {
            GuideActivity guide = Screens.start(GuideActivity.class, it);
            ((ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(2, false);
            waitFor(() -> guide.findViewById(R.id.guide_skip) != null);
            guide.findViewById(R.id.guide_skip).performClick();
            assertTrue(guide.isFinishing());
            it = shadowOf(guide).getNextStartedActivity();
        }
        // Both the guide path and the direct path must end at WHomeActivity.
        assertEquals(WHomeActivity.class.getName(), it.getComponent().getClassName());
        // Built from the captured intent so any extras MainActivity or the guide set reach home.
        return Robolectric.buildActivity(WHomeActivity.class, it).setup();
    }

    /**
     * A later run with the PC (granted) and an offline PC saved. On the PC's Wi-Fi home binds the PC;
     * elsewhere only the cloud knows it is online.
     */
    private ActivityController<WHomeActivity> savedPcs(boolean onPcWifi) {
        // The first saved host shares the pc's id, so it is the one the LAN and the cloud report
        // online.
        save(standIns.pc.getPcid(), "书房电脑");
        save(7, OTHER);
        if (onPcWifi) StandIns.onPcWifi(); else StandIns.offPcWifi();
        ActivityController<WHomeActivity> home = launch(false);
        // Registration is always awaited; binding only on the PC's Wi-Fi. With onPcWifi false, the
        // condition reduces to isRegisterPhone().
        assertTrue(waitFor(() -> AppConfig.instance().isRegisterPhone() && (AppConfig.instance().isBindPC() || !onPcWifi)));
        // The grant needs the phone id, which exists only after registration.
        standIns.pc.grant(AppConfig.instance().getPhone().getPhoneId());
        return home;
    }

    private static void save(int id, String name) {
        Host host = new Host();
        host.setHostId(id);
        host.setName(name);
        // Marked authorised before saving, so both hosts count as authorised PCs in the lists.
        host.setAuth(true);
        AuthUtil.updateDBAuthHost(host);
    }

    /** Opens the menu's PC list on a bound home and waits for its four rows. */
    private SSwitchActivity switchList() {
        WHomeActivity home = savedPcs(true).get();
        home.findViewById(R.id.header_reverse).performClick();
        SSwitchActivity list = open(home, R.id.menu_switch_pc, SSwitchActivity.class);
        // Four rows: two section headers, each followed by one PC.
        assertTrue(waitFor(() -> rows(list, R.id.sswitch_list).size() == 4));
        return list;
    }

    private static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        // Cleared so the activity read next is the one this click started, not an earlier one.
        shadowOf(from).clearNextStartedActivities();
        from.findViewById(viewId).performClick();
        return Screens.next(from, type);
    }

    /** The rows the list shows: a header's text, or a PC's name and network (and "offline"). */
    private static List<String> rows(Activity list, int listId) {
        View decor = list.getWindow().getDecorView();
        // Measures and lays out the window at its current size so the ListView creates its child
        // rows before they are read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        ListView view = (ListView) list.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            // Header rows carry host_auth; PC rows give name, optional network and " offline" when
            // isLineHost is false, e.g. "办公室电脑 远程 offline".
            TextView header = (TextView) row.findViewById(R.id.host_auth);
            TextView network = (TextView) row.findViewById(R.id.host_network);
            // Child index i is used as the adapter position, which holds only while the list is
            // scrolled to its top.
            Object item = view.getItemAtPosition(i);
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.host_name)).getText()
                    + (network != null ? " " + network.getText() : "")
                    + (((Host) item).isLineHost() ? "" : " offline"));
        }
        return rows;
    }

    /** Taps row position of the list. */
    private static void tapRow(Activity list, int listId, int position) {
        ListView view = (ListView) list.findViewById(listId);
        // The position is passed as the row id as well.
        view.performItemClick(view.getChildAt(position), position, position);
    }

    /** Swipes the row to the left and taps one of the buttons it uncovers; returns the dialog that opens. */
    private static Dialog swipeAndTap(Activity list, int position, int buttonId) throws Exception {
        View row = ((ListView) list.findViewById(R.id.sswitch_list)).getChildAt(position);
        // Touch x values: down at the middle, a move 20 px left, a move to 0, and up at 0; with a
        // 400 px row that is 200, 180, 0, 0, all at y 10.
        int[] xs = {row.getWidth() / 2, row.getWidth() / 2 - 20, 0, 0};
        for (int i = 0; i < xs.length; i++) {
            // Index 0 is the down event, 1 and 2 are moves, and 3 is the up event.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN
                    : i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, xs[i], 10, 0));
        }
        // The second child sliding past the left edge shows the swipe uncovered the buttons.
        assertTrue(((ViewGroup) row).getChildAt(1).getLeft() < 0);
        Screens.shot(list, "pairing-switch-list-swiped");
        row.findViewById(buttonId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static List<Host> savedHosts() throws Exception {
        // The tests expect null, not an empty list, when no host is stored, and rely on rows
        // coming back in the order they were saved.
        return DBDao.instance().getDBUtils().findAll(Host.class);
    }

    @Test
    public void firstRunShowsGuideOnceAndItsSkipLeadsHome() throws Exception {
        StandIns.offPcWifi();
        launch(true);
        // The default true means a missing key would fail; only a stored false passes.
        assertFalse(SPDao.getInstance().getValue("frist_install_app_key", true));
    }

    @Test
    public void laterRunGoesStraightHomeWhichRegistersThePhone() throws Exception {
        StandIns.offPcWifi();
        launch(false);
        assertTrue(waitFor(() -> AppConfig.instance().isRegisterPhone()));
        Phone saved = DBDao.instance().getDBUtils().findFirst(Phone.class);
        assertEquals(AppConfig.instance().getPhone().getPhoneId(), saved.getPhoneId());
        // A positive id shows the cloud assigned one, not just a default.
        assertTrue(saved.getPhoneId() > 0);
    }

    /** A tablet without a mobile radio, on Ethernet with its Wi-Fi off: home starts. */
    @Test
    public void aTabletWithoutMobileRadioOnEthernetStartsHome() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Removing the mobile network info and using an empty DHCP info model a device with no
        // radio and no Wi-Fi address, leaving Ethernet as the active network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(new DhcpInfo());
        WHomeActivity home = launch(false).get();
        assertEquals("无网络连接", ((TextView) home.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void pcListRegistersThePhoneWhenTheCloudWasDownAtLaunch() throws Exception {
        StandIns.offPcWifi();
        standIns.cloud.stop();
        WHomeActivity home = launch(false).get();
        // Waits half a second by polling the clock; waitFor's result is ignored because the
        // condition only marks elapsed time.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        // With the cloud stopped, launch must not have registered the phone.
        assertFalse(AppConfig.instance().isRegisterPhone());
        standIns.cloud.start();
        // Opening the list with the cloud back must retry registration.
        open(home, R.id.header_title, HomeActivity.class);
        assertTrue(waitFor(() -> AppConfig.instance().isRegisterPhone()));
        assertEquals(AppConfig.instance().getPhone().getPhoneId(), DBDao.instance().getDBUtils().findFirst(Phone.class).getPhoneId());
    }

    @Test
    public void homeTitleListShowsTheLanPcAsUnauthorised() throws Exception {
        StandIns.onPcWifi();
        HomeActivity list = open(launch(true).get(), R.id.header_title, HomeActivity.class);
        assertTrue(waitFor(() -> rows(list, R.id.home_list).size() > 0));
        Screens.shot(list, "pairing-home-list");
        // A first run has nothing saved, so only the unauthorised header and the LAN pc appear.
        assertEquals(List.of("未获得控制权限", "书房电脑"), rows(list, R.id.home_list));
    }

    /** On a first run the PC lists show a Wi-Fi hint after a second; a list closed before that shows none. */
    @Test
    public void pcListsClosedAtOnceShowNoHintAfterwards() {
        StandIns.offPcWifi();
        WHomeActivity home = launch(true).get();
        home.findViewById(R.id.header_title).performClick();
        // Each list is set up and destroyed at once, before its one-second hint delay runs out.
        Robolectric.buildActivity(HomeActivity.class, shadowOf(home).getNextStartedActivity()).setup().destroy();
        home.findViewById(R.id.header_reverse).performClick();
        home.findViewById(R.id.menu_switch_pc).performClick();
        Robolectric.buildActivity(SSwitchActivity.class, shadowOf(home).getNextStartedActivity()).setup().destroy();
        // Two seconds runs past that delay, so any hint still scheduled would have shown by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void menuListGroupsCurrentAndAuthorisedPcs() throws Exception {
        SSwitchActivity list = switchList();
        Screens.shot(list, "pairing-switch-list");
        // On the PC's Wi-Fi the current PC is labelled LAN; the other saved PC is remote and
        // offline.
        assertEquals(List.of("当前电脑", "书房电脑 局域网", "已授权的电脑", OTHER + " 远程 offline"), rows(list, R.id.sswitch_list));
    }

    @Test
    public void homeOpensApplyForTheLanPcAndAcceptingBindsIt() throws Exception {
        StandIns.onPcWifi();
        WHomeActivity home = launch(false).get();
        // Home starts ApplyActivity on its own once it finds the LAN pc, so the test waits for
        // that queued start.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        ApplyActivity apply = Screens.next(home, ApplyActivity.class);
        apply.findViewById(R.id.apply_yes).performClick();
        assertTrue(waitFor(apply::isFinishing));
        assertEquals("电脑已同意您的控制申请", ShadowToast.getTextOfLatestToast());
        assertEquals(standIns.pc.getPcid(), AppConfig.instance().getPhone().getCurHost().getHostId());
        // Index 0 because this is the only host saved in this test.
        assertTrue(savedHosts().get(0).isAuth());
        assertTrue(standIns.pc.getGranted().contains(AppConfig.instance().getPhone().getPhoneId()));
    }

    @Test
    public void applyFromAnUnauthorisedRowToastsARefusalAndAFailure() throws Exception {
        StandIns.onPcWifi();
        HomeActivity list = open(launch(true).get(), R.id.header_title, HomeActivity.class);
        assertTrue(waitFor(() -> rows(list, R.id.home_list).size() == 2));
        // Position 1 is the pc row under the unauthorised header.
        tapRow(list, R.id.home_list, 1);
        ApplyActivity apply = Screens.next(list, ApplyActivity.class);
        // A refusal is tried first, then a stopped pc, so two different toasts are expected in
        // that order.
        standIns.pc.setRefuse(true);
        apply.findViewById(R.id.apply_yes).performClick();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("电脑拒绝了您的控制申请", ShadowToast.getTextOfLatestToast());
        standIns.pc.stop();
        apply.findViewById(R.id.apply_yes).performClick();
        // Waiting for a count of two makes sure the second toast is the failure, not the earlier
        // refusal.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("申请控制失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(apply.isFinishing());
        // Neither a refusal nor a failure may save a host.
        assertNull(savedHosts());
    }

    @Test
    public void choosingAnOnlinePcThroughTheCloudMakesItCurrentAnOfflineOneOnlyToasts() throws Exception {
        // Off the PC's Wi-Fi, so the pc is reached through the cloud and labelled remote.
        HomeActivity list = open(savedPcs(false).get(), R.id.header_title, HomeActivity.class);
        assertTrue(waitFor(() -> rows(list, R.id.home_list).size() == 4));
        Screens.shot(list, "pairing-home-list-cloud");
        assertEquals(List.of("当前电脑", "书房电脑 远程", "已授权的电脑", OTHER + " 远程 offline"), rows(list, R.id.home_list));
        // Position 3 is the offline PC: only a toast, and no screen is started.
        tapRow(list, R.id.home_list, 3);
        assertEquals("这台电脑不在线", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // Position 1 is the pc, online through the cloud; choosing it returns to home bound
        // remotely.
        tapRow(list, R.id.home_list, 1);
        WHomeActivity home = Screens.next(list, WHomeActivity.class);
        assertTrue(list.isFinishing());
        assertTrue(AppConfig.instance().isBindRemotePC());
        assertEquals("书房电脑", ((TextView) home.findViewById(R.id.menu_pc_name)).getText().toString());
    }

    @Test
    public void renamingASavedPcRefusesABlankName() throws Exception {
        // Position 3 is the row of the offline saved PC, OTHER.
        Dialog dialog = swipeAndTap(switchList(), 3, R.id.host_modify);
        ((EditText) dialog.findViewById(R.id.phoneName)).setText("  ");
        dialog.findViewById(R.id.modify_done).performClick();
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Index 1 is OTHER, the second host saved by savedPcs.
        assertEquals(OTHER, savedHosts().get(1).getName());
    }

    @Test
    public void renamingASavedPcSavesTheName() throws Exception {
        SSwitchActivity list = switchList();
        Dialog dialog = swipeAndTap(list, 3, R.id.host_modify);
        assertEquals(OTHER, ((EditText) dialog.findViewById(R.id.phoneName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.phoneName)).setText("客厅电脑");
        dialog.findViewById(R.id.modify_done).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("客厅电脑", savedHosts().get(1).getName());
        assertEquals("客厅电脑 远程 offline", rows(list, R.id.sswitch_list).get(3));
    }

    @Test
    public void forgettingThePcRemovesItHereAndInTheCloud() throws Exception {
        SSwitchActivity list = switchList();
        int phone = AppConfig.instance().getPhone().getPhoneId();
        // Before forgetting, the cloud links only the pc to this phone.
        assertEquals(Set.of(standIns.pc.getPcid()), standIns.cloud.getControls(phone));
        // Position 1 is the current pc's row.
        Dialog dialog = swipeAndTap(list, 1, R.id.host_delete);
        assertEquals("书房电脑", ((TextView) dialog.findViewById(R.id.phoneName)).getText().toString());
        dialog.findViewById(R.id.delete_done).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(rows(list, R.id.sswitch_list).contains("书房电脑 局域网"));
        // Forgetting the current PC also clears the phone's current host.
        assertNull(AppConfig.instance().getPhone().getCurHost());
        assertEquals(1, savedHosts().size());
        // The cloud removal happens asynchronously, so it is polled.
        assertTrue(waitFor(() -> standIns.cloud.getControls(phone).isEmpty()));
    }

    @Test
    public void homeMenuShowsTheBoundPcAndDeviceCountAndOpensTheScreens() throws Exception {
        ActivityController<WHomeActivity> controller = savedPcs(true);
        WHomeActivity home = controller.get();
        home.findViewById(R.id.header_reverse).performClick();
        assertEquals("书房电脑", ((TextView) home.findViewById(R.id.menu_pc_name)).getText().toString());
        // Cycles pause and resume; the device count is then awaited until it is shown.
        controller.pause().resume();
        TextView count = (TextView) home.findViewById(R.id.menu_conn_num);
        assertTrue(waitFor(() -> count.isShown()));
        Screens.shot(home, "pairing-menu");
        assertEquals("4", count.getText().toString());
        // Parallel arrays: clicking entries[i] must start screens[i].
        int[] entries = {R.id.menu_switch_pc, R.id.menu_conn_mgr, R.id.menu_set, R.id.menu_feedback, R.id.menu_problem};
        Class<?>[] screens = {SSwitchActivity.class, JuniorActivity.class, SSetActivity.class, SFeedbackActivity.class, SProblemActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutAPcHomeAndThePcListsHintAndOpenWifiSettings() throws Exception {
        StandIns.offPcWifi();
        WHomeActivity home = launch(true).get();
        assertTrue(home.findViewById(R.id.whome_no_wifimaster).isShown());
        assertWifiSettings(home, R.id.whome_no_wifimaster_switch);
        HomeActivity list = open(home, R.id.header_title, HomeActivity.class);
        assertTrue(waitFor(() -> list.findViewById(R.id.home_no_associated).isShown()));
        // Runs one second of main-looper time so the delayed Wi-Fi hint popup appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("找不到电脑？请先连上电脑共享的WiFi",
                ((TextView) hint.getContentView().findViewById(R.id.prompt_content)).getText().toString());
        Screens.shot(list, "pairing-home-list-no-pc");
        assertWifiSettings(list, R.id.home_wifi);
        home.findViewById(R.id.header_reverse).performClick();
        // The menu is reopened on home, since opening the list left it.
        assertWifiSettings(open(home, R.id.menu_switch_pc, SSwitchActivity.class), R.id.sswitch_wifi);
    }

    private static void assertWifiSettings(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        // Each Wi-Fi button must open the system Wi-Fi settings by action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
