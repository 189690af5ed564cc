/*
 * Robolectric tests of the device list on the PC's Wi-Fi: from Screens.boundHome, the menu count
 * and the connection manager lead to JuniorActivity, where a swipe and a dialog block a device,
 * and BlacklistActivity unblocks it, while standIns.pc's forbid table is checked each time. junior
 * opens the list and waits for its rows, ask and swipeLeft act on rows, and text and rows read
 * screens back as strings. A further test drops the PC's Wi-Fi through PermanentService, and
 * deviceParses feeds JSON built from the DEV template to ParseUtil's three device parses.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtatra.control.adapter.PhoneAdapter;
import com.evtatra.control.model.AdminPhone;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.OrdinaryPhone;
import com.evtatra.control.model.Phone;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.ui.BlacklistActivity;
import com.evtatra.control.ui.JuniorActivity;
import com.evtatra.control.ui.WHomeActivity;
import com.evtatra.control.utils.ParseUtil;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The devices on the PC's Wi-Fi, blocking and unblocking them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesTest {
    /**
     * The address checked with pc.isForbid after blocking and unblocking 小明的iPhone.
     */
    private static final String MAC = "f0:d1:a9:10:00:02";
    @Rule
    public StandIns standIns = new StandIns();


    /** Opens the menu on a bound home and taps the connection manager; the list has loaded. */
    private static ActivityController<JuniorActivity> junior(String shotName) throws Exception {
        WHomeActivity home = Screens.boundHome();
        // The menu count is 4, all devices, while the list below waits for 3 rows: 客厅电视盒 starts
        // out blocked, so 4 - 1 = 3.
        assertTrue(waitFor(() -> "4".equals(text(home, R.id.menu_conn_num))));
        // header_reverse opens the side menu that holds the count and the connection manager.
        home.findViewById(R.id.header_reverse).performClick();
        if (shotName != null) Screens.shot(home, shotName);
        home.findViewById(R.id.menu_conn_mgr).performClick();
        // Builds JuniorActivity from the intent home started and runs setup, which takes it
        // through create, start and resume.
        ActivityController<JuniorActivity> c = Robolectric.buildActivity(JuniorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(waitFor(() -> ((ListView) c.get().findViewById(R.id.junior_list)).getChildCount() == 3));
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // Names in child order, separated by single spaces, so a whole list is compared in one
        // assertion.
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.phone_name)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    /** A row's button in the open row, then the dialog that it shows (drawn to target/screens). */
    private static Dialog ask(View row, int button, String shotName) throws Exception {
        row.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Must already be showing after the click; the idle lets it lay out before the drawing.
        assertTrue(d.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(d.getWindow().getDecorView(), shotName);
        return d;
    }

    /** A finger drags the row from its right end to the left. */
    private static void swipeLeft(ListView list, int row) {
        View v = list.getChildAt(row);
        // Starts 10 px in from the row's right edge, at its vertical centre, in the list's
        // coordinates.
        float x = v.getWidth() - 10, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 40 px each, 10 ms apart, then the lift at 200 px left of the start
            // after 60 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 40 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    /** The menu counts every device on the PC's Wi-Fi; the list shows admins first, then the devices not blocked. */
    @Test
    public void connectedDevices() throws Exception {
        JuniorActivity junior = junior("devices_menu").get();
        Screens.shot(junior, "devices_list");
        // The title counts the 3 rows shown, not the 4 on the menu.
        assertEquals("在线设备(3)", text(junior, R.id.header_title));
        assertEquals("管理员的手机 小明的iPhone 华为平板", rows(junior.findViewById(R.id.junior_list)));
    }

    /** Blocks a device by swiping its row, unblocks it from the blacklist by the row's button; the PC's table follows. */
    @Test
    public void blockAndUnblock() throws Exception {
        ActivityController<JuniorActivity> c = junior(null);
        JuniorActivity junior = c.get();
        ListView list = junior.findViewById(R.id.junior_list);
        swipeLeft(list, 1);
        Screens.shot(junior, "devices_swiped");
        // Exactly one row is left open by the swipe, the row whose block button is tapped next.
        assertEquals(1, ((PhoneAdapter) list.getAdapter()).getOpenLayouts().size());
        Dialog d = ask(list.getChildAt(1), R.id.pull_black, "devices_block_dialog");
        // The dialog names the device of the swiped row, and its own pull_black button confirms.
        assertEquals("小明的iPhone", ((TextView) d.findViewById(R.id.phone_name)).getText().toString());
        d.findViewById(R.id.pull_black).performClick();
        // Waits for both the PC's table to forbid the address and the list to drop the row.
        assertTrue(waitFor(() -> standIns.pc.isForbid(MAC) && list.getChildCount() == 2));
        assertEquals("已拉入黑名单", ShadowToast.getTextOfLatestToast());
        assertEquals("管理员的手机 华为平板", rows(list));

        junior.findViewById(R.id.header_oper).performClick();
        BlacklistActivity black = Screens.next(junior, BlacklistActivity.class);
        ListView blackList = black.findViewById(R.id.black_list);
        assertTrue(waitFor(() -> blackList.getChildCount() == 2));
        Screens.shot(black, "devices_blacklist");
        // Blocked devices in order: the one just blocked first, then the one that was blocked from
        // the start.
        assertEquals("小明的iPhone 客厅电视盒", rows(blackList));
        // phone_oper opens the row's buttons so that remove_black can be tapped.
        blackList.getChildAt(0).findViewById(R.id.phone_oper).performClick();
        d = ask(blackList.getChildAt(0), R.id.remove_black, "devices_unblock_dialog");
        d.findViewById(R.id.remove).performClick();
        assertTrue(waitFor(() -> !standIns.pc.isForbid(MAC) && blackList.getChildCount() == 1));
        assertEquals("已移出黑名单", ShadowToast.getTextOfLatestToast());
        black.findViewById(R.id.header_return).performClick();
        assertTrue(black.isFinishing());
        // The list reloads on resume, so pausing and resuming brings back the unblocked device in
        // its original place.
        c.pause().resume();
        assertTrue(waitFor(() -> list.getChildCount() == 3));
        assertEquals("管理员的手机 小明的iPhone 华为平板", rows(list));
    }

    /** The PC leaves the LAN (another Wi-Fi, found by the network-change check): back on the list, it is empty and hints to bind. */
    @Test
    public void noPcOnLanEmptiesListAndHintsToBind() throws Exception {
        ActivityController<JuniorActivity> c = junior(null);
        StandIns.offPcWifi();
        // startCommand delivers the intent to the newly created service; the wait below confirms
        // the LAN binding was dropped.
        Robolectric.buildService(PermanentService.class,
                new Intent().putExtra("permanent_sevice_key", 4)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> !AppConfig.instance().isBindLocPC()));
        // Back on the list after the PC is gone: resume reloads it empty, sets the title to 0 and
        // shows the hint to bind.
        c.pause().resume();
        assertEquals(0, ((ListView) c.get().findViewById(R.id.junior_list)).getCount());
        assertEquals("在线设备(0)", text(c.get(), R.id.header_title));
        assertEquals("请先连上电脑共享的WiFi并绑定电脑", ShadowToast.getTextOfLatestToast());
    }

    /**
     * %<s reuses the name, so the MAC is "m" plus the name, e.g. dev(0, 1, "b1") gives devMac
     * 'mb1'; speeds are always 300 up and -1 down.
     */
    private static final String DEV = "{isAdmin:%d,isForbid:%d,MaxUpSpeed:300,MaxDownSpeed:-1,devName:'%s',devMac:'m%<s',devLogoName:'mi'}";

    private static JSONArray devices(String... entries) throws Exception {
        // The entries use unquoted keys and single quotes, which org.json's lenient parser
        // accepts.
        return new JSONArray("[" + String.join(",", entries) + "]");
    }

    private static String dev(int admin, int forbid, String name) {
        return String.format(DEV, admin, forbid, name);
    }

    private static String names(List<Phone> phones) {
        StringBuilder b = new StringBuilder();
        // "A:" marks an AdminPhone and "O:" anything else.
        for (Phone p : phones) b.append(p instanceof AdminPhone ? "A:" : "O:").append(p.getName()).append(' ');
        return b.toString().trim();
    }

    /** The three device parses: which devices each keeps, in what order, with what fields; null and bad entries. */
    @Test
    public void deviceParses() throws Exception {
        JSONArray all = devices(dev(0, 0, "o1"), dev(1, 0, "a1"), dev(0, 1, "b1"), dev(1, 1, "a2"), dev(0, 0, "o2"));
        List<Phone> conn = ParseUtil.parseToConnPhone(all);
        // The connection parse keeps every entry in input order, blocked ones included.
        assertEquals("O:o1 A:a1 O:b1 A:a2 O:o2", names(conn));
        OrdinaryPhone b1 = (OrdinaryPhone) conn.get(2);
        assertTrue(b1.isBlack());
        assertFalse(((OrdinaryPhone) conn.get(0)).isBlack());
        assertEquals("mb1", b1.getMac());
        assertEquals(300, b1.getUploadSpeed());
        assertEquals(-1, b1.getDownloadSpeed());
        // The not-blocked parse puts admins first; an admin is kept even with isForbid 1 (a2), and
        // blocked ordinary b1 is dropped, so get(2) is o1.
        assertEquals("A:a1 A:a2 O:o1 O:o2", names(ParseUtil.parseToNOBlackPhone(all)));
        assertEquals("mi", ParseUtil.parseToNOBlackPhone(all).get(2).getBrand());
        List<Phone> black = ParseUtil.parseToBlackPhone(all);
        // Only ordinary devices count as blocked; admin a2, forbidden too, is left out.
        assertEquals("O:b1", names(black));
        assertEquals("mb1", black.get(0).getMac());
        assertEquals("mi", black.get(0).getBrand());

        // A null array gives null from all three parses, not an empty list.
        assertNull(ParseUtil.parseToConnPhone(null));
        assertNull(ParseUtil.parseToBlackPhone(null));
        assertNull(ParseUtil.parseToNOBlackPhone(null));
        // An ordinary entry without isForbid stops each parse; what came before it is kept.
        String bad = "{isAdmin:0,devName:'x',devMac:'mx',devLogoName:'mi'}";
        JSONArray broken = devices(dev(0, 1, "b1"), dev(1, 0, "a1"), dev(0, 0, "o1"), bad, dev(0, 1, "b2"));
        assertEquals("O:b1 A:a1 O:o1", names(ParseUtil.parseToConnPhone(broken)));
        assertEquals("O:b1", names(ParseUtil.parseToBlackPhone(broken)));
        // The not-blocked ordinary devices are appended only after the whole array: the admins so far are left.
        assertEquals("A:a1", names(ParseUtil.parseToNOBlackPhone(broken)));
        // An admin needs no isForbid or speeds.
        assertEquals("A:a", names(ParseUtil.parseToNOBlackPhone(devices("{isAdmin:1,devName:'a',devMac:'m',devLogoName:'mi'}"))));
    }
}
