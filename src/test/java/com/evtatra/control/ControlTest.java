/*
 * Robolectric tests that drive the app from MainActivity to a bound home screen, then through the
 * CHomeActivity tiles to shutdown, lock, screenshot and game-update commands, and check the
 * outcome on standIns.pc and in toasts, dialogs and home's record list. boundHome builds the LAN
 * state by accepting ApplyActivity, and cloudHome adds a Wi-Fi change on top of it so that the PC
 * is reached remotely. runServices hands every intent the app started to a single
 * PermanentService, which stopService destroys after each test while joining its poll thread. The
 * last tests call HearBeatThread's private sync methods by reflection, and ParseUtil directly,
 * with JSON built by beans, bean and result.
 */
package com.evtatra.control;

import static com.evtatra.control.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtatra.control.db.DBDao;
import com.evtatra.control.db.SPDao;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.Phone;
import com.evtatra.control.model.SetTime;
import com.evtatra.control.push.HearBeatThread;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.ui.ApplyActivity;
import com.evtatra.control.ui.CGameActivity;
import com.evtatra.control.ui.CHomeActivity;
import com.evtatra.control.ui.CScreenshotActivity;
import com.evtatra.control.ui.CShutdownActivity;
import com.evtatra.control.ui.MainActivity;
import com.evtatra.control.ui.WHomeActivity;
import com.evtatra.control.utils.ParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Shutdown, lock, screenshot and game update, on the PC's LAN and through the cloud. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTest {
    /**
     * The rule's pc is where the tests read shutdown time and lock state, and its root folder is
     * where the game file is deleted from.
     */
    @Rule public StandIns standIns = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until runServices meets the first started-service intent; stays null in tests that
     * never start a service, which is why stopService returns early.
     */
    private ServiceController<PermanentService> service;

    @After
    public void stopService() throws Exception {
        if (service == null) return;
        // The private poll thread is read before destroy so it can still be joined afterwards; the
        // join is capped at 5000 ms so a thread that does not stop cannot hang the test run.
        Field f = PermanentService.class.getDeclaredField("mPollThread");
        f.setAccessible(true);
        Thread beat = (Thread) f.get(service.get());
        service.destroy();
        if (beat != null) beat.join(5000);
    }

    /** What the system does with the services the app starts: one PermanentService gets each command. */
    private void runServices() {
        Intent it;
        // Each call pops one queued intent, so the loop drains every start the app has requested
        // since the last drain.
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            // Only the first intent builds and creates the service; later intents reuse it, so
            // every command reaches the same instance and its state.
            if (service == null) service = Robolectric.buildService(PermanentService.class, it).create();
            // create() runs only onCreate, so each intent, the first included, is delivered here
            // by calling onStartCommand by hand.
            service.get().onStartCommand(it, 0, 0);
        }
    }

    /** A later run on the PC's Wi-Fi: home opens ApplyActivity for the PC, accepting binds it. */
    private WHomeActivity boundHome() {
        StandIns.onPcWifi();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so getDefaultSensor can return one; screenshotThroughCloud
        // later sends its shake to this sensor.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Clears the first-install flag so MainActivity leads straight to WHomeActivity, as on a
        // later run.
        SPDao.getInstance().putValue("frist_install_app_key", false);
        WHomeActivity home = Screens.next(Screens.start(MainActivity.class, null), WHomeActivity.class);
        // Waits for home to start the next screen, which open then builds as ApplyActivity.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        ApplyActivity apply = open(home, ApplyActivity.class);
        apply.findViewById(R.id.apply_yes).performClick();
        assertTrue(waitFor(apply::isFinishing));
        // ApplyActivity has finished, so home is resumed as the system would; runServices then
        // delivers whatever service starts the binding queued.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        runServices();
        return home;
    }

    /** Bound on the LAN, then the phone joins another Wi-Fi: the app notices, the PC is reached through the cloud. */
    private WHomeActivity cloudHome() {
        WHomeActivity home = boundHome();
        StandIns.offPcWifi();
        // After the Wi-Fi switch, the connectivity broadcast is what lets the app notice; idling
        // the main looper runs the receivers, and runServices passes the commands they start.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        // The wait ends only when the app has switched to the remote binding, so callers get a
        // home that talks through the cloud.
        assertTrue(waitFor(() -> AppConfig.instance().isBindRemotePC()));
        return home;
    }

    /** The next screen, opened from the one given, which the system pauses. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Pauses the current screen first, as the system does before showing a new one, so screens
        // that act in onPause and onResume see the usual order.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return Screens.next(from, type);
    }

    /** The screen's back button: it closes (the system pauses it) and home comes back. */
    private static void back(Activity screen, WHomeActivity home) {
        screen.findViewById(R.id.header_back).performClick();
        // The back button finishes the screen synchronously; the pause and home's resume that the
        // system would then deliver are called by hand.
        assertTrue(screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    /** Home's control button, then a tile of CHomeActivity. */
    private static CHomeActivity tile(WHomeActivity home, int position) {
        home.findViewById(R.id.whome_control).performClick();
        CHomeActivity control = open(home, CHomeActivity.class);
        GridView grid = control.findViewById(R.id.chome_grid);
        // Clicks the child at the position with id equal to position; the tests use 0 for
        // shutdown, 1 for screenshot and 2 for game update.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return control;
    }

    private static CShutdownActivity shutdownScreen(WHomeActivity home) {
        return open(tile(home, 0), CShutdownActivity.class);
    }

    /** Opens the shutdown time dialog and taps one of its buttons. */
    private static void shutdownDialog(CShutdownActivity screen, int button, String shot) throws Exception {
        screen.findViewById(R.id.cremote_shutdown_pc).performClick();
        // The dialog is taken straight after the click, and the looper is idled so it is laid out
        // before it is drawn or its button is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // A null shot name skips drawing the dialog.
        if (shot != null) Screens.shot(dialog.getWindow().getDecorView(), shot);
        dialog.findViewById(button).performClick();
    }

    private boolean toast(int resId, Object... args) {
        // The text is resolved with its format arguments up front, and the wait passes once the
        // latest toast equals it, which can be shown later, when the command's reply arrives.
        String text = app.getString(resId, args);
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }


    /** Home lists n finished screenshots, each saved in the storage folder. */
    private static boolean recordsShown(WHomeActivity home, int n) {
        ListView list = home.findViewById(R.id.whome_record_list);
        // Count and child count must both equal n, so the adapter holds n rows and all n have been
        // laid out before they are read.
        if (!waitFor(() -> list.isShown() && list.getCount() == n && list.getChildCount() == n)) return false;
        for (int i = 0; i < n; i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.record_name)).getText().toString();
            // A row counts as finished only when its name ends in .png, its progress container is
            // hidden and the file exists under the storage path.
            if (!name.endsWith(".png") || row.findViewById(R.id.record_progress_containor).isShown()
                    || !new File(AppConfig.instance().getStorageLocationPath(), name).isFile()) return false;
        }
        return true;
    }

    private static boolean pictureShown(CScreenshotActivity screen) {
        ImageView picture = screen.findViewById(R.id.cscreenshot_picture);
        return waitFor(() -> picture.isShown() && picture.getDrawable() != null);
    }

    @Test
    public void shutdownTimedAndCancelledOnLan() throws Exception {
        CShutdownActivity screen = shutdownScreen(boundHome());
        Screens.shot(screen, "cshutdown");
        // Seconds, to match getShutdownTime; e.g. now = 1000 gives an expected 1000 + 1800 = 2800,
        // accepted within 2 seconds.
        long now = System.currentTimeMillis() / 1000;
        shutdownDialog(screen, R.id.half_hour_shutdown, "cshutdown_dialog");
        assertTrue(toast(R.string.shutdown_pc_success_30m));
        assertEquals(now + 30 * 60, standIns.pc.getShutdownTime(), 2);
        // Cancelling sets the PC's shutdown time back to 0.
        shutdownDialog(screen, R.id.cancel_shutdown, null);
        assertTrue(toast(R.string.pc_cancel_shutdown));
        assertEquals(0, standIns.pc.getShutdownTime());
    }

    @Test
    public void shutdownNowAndCancelledThroughCloud() throws Exception {
        CShutdownActivity screen = shutdownScreen(cloudHome());
        long now = System.currentTimeMillis() / 1000;
        shutdownDialog(screen, R.id.immediately_shutdown, null);
        assertTrue(toast(R.string.shutdown_pc_success_now));
        // An immediate shutdown still lands 10 seconds ahead on the PC, checked with the same
        // 2-second tolerance.
        assertEquals(now + 10, standIns.pc.getShutdownTime(), 2);
        shutdownDialog(screen, R.id.cancel_shutdown, null);
        assertTrue(toast(R.string.pc_cancel_shutdown));
        assertEquals(0, standIns.pc.getShutdownTime());
    }

    @Test
    public void lockOnLan() {
        // Lock is a direct button on the shutdown screen, with no dialog.
        shutdownScreen(boundHome()).findViewById(R.id.cremote_shutdown_displayer).performClick();
        assertTrue(toast(R.string.shutdown_displayer_success));
        assertTrue(standIns.pc.isLocked());
    }

    @Test
    public void lockThroughCloud() {
        shutdownScreen(cloudHome()).findViewById(R.id.cremote_shutdown_displayer).performClick();
        assertTrue(toast(R.string.shutdown_displayer_success));
        assertTrue(standIns.pc.isLocked());
    }

    /** Home's screenshot button, then the screenshot screen; both pictures land in home's records. */
    @Test
    public void screenshotOnLan() throws Exception {
        WHomeActivity home = boundHome();
        // Home's search button produces the first screenshot record before the screenshot screen
        // is opened.
        home.findViewById(R.id.whome_search).performClick();
        assertTrue(recordsShown(home, 1));
        CScreenshotActivity screen = open(tile(home, 1), CScreenshotActivity.class);
        assertTrue(pictureShown(screen));
        Screens.shot(screen, "cscreenshot_lan");
        screen.findViewById(R.id.header_save).performClick();
        // Saving shows a toast that points to the history page; the saved picture appears as
        // home's second record once back.
        assertTrue(toast(R.string.please_view_the_history_page));
        back(screen, home);
        assertTrue(recordsShown(home, 2));
        Screens.shot(home, "whome_records_lan");
    }

    /** The screenshot screen, then a shake on home: the pictures come through the heartbeat and the cloud. */
    @Test
    public void screenshotThroughCloud() throws Exception {
        // Unlike the LAN test, the first record here comes from the screenshot screen and the
        // second from the shake.
        WHomeActivity home = cloudHome();
        CScreenshotActivity screen = open(tile(home, 1), CScreenshotActivity.class);
        assertTrue(pictureShown(screen));
        Screens.shot(screen, "cscreenshot_cloud");
        back(screen, home);
        assertTrue(recordsShown(home, 1));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A z value of 30, well above gravity's 9.8, is meant to register as a shake, which
        // triggers a screenshot.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 30}).build());
        assertTrue(recordsShown(home, 2));
        Screens.shot(home, "whome_records_cloud");
    }

    @Test
    public void gameUpdateOnLan() throws Exception {
        Screens.shot(tile(boundHome(), 2), "chome");
        // Tile 2 sends the game update at once; the toast names the game "LOL".
        assertTrue(toast(R.string.game_update_success, "LOL"));
        Dialog before = ShadowDialog.getLatestDialog();
        Screens.start(CGameActivity.class, null);
        // Passes when a dialog newer than before exists and is no longer showing, i.e.
        // CGameActivity showed one and dismissed it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void gameUpdateThroughCloudWithoutTheGame() {
        // With the game's folder gone under the PC's root, the update reply is the not-installed
        // one.
        new File(standIns.root, "D/games/LOL").delete();
        tile(cloudHome(), 2);
        assertTrue(toast(R.string.game_update_uninstall, "LOL"));
    }

    /** A PC saved as authorised that no longer grants this phone: each command gets the no-permission dialog, and its button works again. */
    @Test
    public void commandToPcWithoutGrantShowsNoPermission() throws Exception {
        // The host is saved as authorised with the PC's id and name, so the app binds to it on the
        // LAN without ApplyActivity.
        Host saved = new Host();
        saved.setHostId(standIns.pc.getPcid());
        saved.setName(standIns.pc.getPcName());
        saved.setAuth(true);
        DBDao.instance().getDBUtils().save(saved);
        StandIns.onPcWifi();
        SPDao.getInstance().putValue("frist_install_app_key", false);
        WHomeActivity home = Screens.next(Screens.start(MainActivity.class, null), WHomeActivity.class);
        assertTrue(waitFor(() -> AppConfig.instance().isBindLocPC()));
        CShutdownActivity screen = shutdownScreen(home);
        shutdownDialog(screen, R.id.immediately_shutdown, null);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be the unauthorised-PC text, and the PC's shutdown time stays 0, so the
        // command had no effect.
        assertEquals(app.getString(R.string.unauth_pc), shadowOf(dialog).getMessage().toString());
        Screens.shot(dialog.getWindow().getDecorView(), "no_permission_dialog");
        assertEquals(0, standIns.pc.getShutdownTime());
        View lock = screen.findViewById(R.id.cremote_shutdown_displayer);
        lock.performClick();
        // The lock command raises a new alert, and the wait also needs the lock button enabled
        // again, after the failure.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && lock.isEnabled()));
        AlertDialog lockDialog = ShadowAlertDialog.getLatestAlertDialog();
        back(screen, home);
        View refresh = open(tile(home, 1), CScreenshotActivity.class).findViewById(R.id.header_refresh);
        // Opening the screenshot screen gives a third alert and re-enables its refresh button; the
        // PC was never locked.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != lockDialog && refresh.isEnabled()));
        assertFalse(standIns.pc.isLocked());
    }

    /** A time of day moves a day on until it lies ahead of the PC's clock; setTime goes back to the day it was made. */
    @Test
    public void setTimeFollowsThePcClock() {
        SetTime time = new SetTime();
        Calendar now = Calendar.getInstance();
        // Sets the current hour and minute with the trailing fields 0, so base is at or just
        // before the phone's clock.
        time.setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, 0);
        long base = time.getTimeMillis() / 1000;
        AppConfig.instance().setPCTime(System.currentTimeMillis() - 3600 * 1000);
        // PC clock one hour behind: base already lies ahead of it, so no day is added.
        assertEquals(base, time.getTimeSecond());
        AppConfig.instance().setPCTime(System.currentTimeMillis() + 3600 * 1000);
        // PC clock one hour ahead: base is behind it, so one day is added.
        assertEquals(base + 24 * 3600, time.getTimeSecond());
        time.setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, 0);
        // Setting the time again restores the day it was made, so getTimeMillis gives base again.
        assertEquals(base, time.getTimeMillis() / 1000);
        AppConfig.instance().setPCTime(System.currentTimeMillis() + 49 * 3600 * 1000L);
        // PC clock 49 hours ahead: base plus 2 days is about 48 hours ahead, still behind, so 3
        // days are added.
        assertEquals(base + 3 * 24 * 3600, time.getTimeSecond());
    }

    /** Results of the current PC and screenshot files; other PCs' beans, unfinished states and bad codes are left alone. */
    @Test
    public void heartbeatHandlesResultsAndFiles() throws Exception {
        // Binds phone 1 to PC 7, so beans from PC 8 are ignored.
        bind(7, false);
        HearBeatThread beat = new HearBeatThread(app, new Handler(Looper.getMainLooper()));
        // From PC 7, event 1 in state 1 gives nothing; event 16 in state 4 fails with name CS and
        // gives the game-update failure toast.
        call(beat, "syncCmdExecute", beans(bean(8, 2, result(16, 0, 4, "succeed", "name", "X")),
                bean(7, 2, result(1, 1, 1, "succeed"), result(16, 0, 4, "otherFailed", "name", "CS"))));
        call(beat, "syncCmdExecute", beans(bean(7, 2, result(1, 0, 4, "fail", "toast_message", "T"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.game_update_fail, "CS"), ShadowToast.getTextOfLatestToast());
        // A single toast so far: PC 8's bean and the "fail" result of event 1 showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        call(beat, "syncCmdExecute", beans(bean(7, 2, result(1, 0, 4, "succeed", "toast_message", "T"))));
        shadowOf(Looper.getMainLooper()).idle();
        // Event 1 with message "succeed" shows the param's toast_message as given.
        assertEquals("T", ShadowToast.getTextOfLatestToast());

        JSONObject shot = new JSONObject().put("cmd_state", 4).put("event_id", 17).put("cmd_fileType", "png").put("cmd_fileSize", 5);
        JSONObject file = new JSONObject().put("file_name", "k").put("param", shot.toString());
        // put changes shot itself, but file's param was serialised before, so only unfinished
        // carries state 1.
        JSONObject unfinished = new JSONObject().put("file_name", "u").put("param", shot.put("cmd_state", 1).toString());
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("broadcast.screenshot"));
        // Code 1005 is ignored, so no broadcast comes of this call.
        call(beat, "syncFile", new JSONObject().put("code", 1005).put("files", new JSONArray().put(file)).toString());
        // With code 1000, the unfinished entry is skipped and only "k" is reported.
        call(beat, "syncFile", new JSONObject().put("code", 1000).put("files", new JSONArray().put(unfinished).put(file)).toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The report goes only through LocalBroadcastManager, never as a system broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(1, sent.size());
        assertEquals("broadcast.screenshot", sent.get(0).getAction());
        // Extras key1, key2 and key3 carry the file name, type and size from the entry's param.
        assertEquals("k", sent.get(0).getStringExtra("broadcast_key1"));
        assertEquals("png", sent.get(0).getStringExtra("broadcast_key2"));
        assertEquals(5, sent.get(0).getIntExtra("broadcast_key3", 0));
    }

    /** The bean of the current PC only. */
    @Test
    public void parseRemoteCommands() throws Exception {
        String beans = beans(bean(7, 1, result(1, 0, 4, "a")), bean(8, 2, result(1, 0, 4, "b")),
                bean(7, 2, result(1, 0, 4, "c")), bean(7, 2, result(1, 0, 4, "d")));
        // With no phone bound yet, there is no current PC and the parse gives null.
        assertNull(ParseUtil.parseToRemoteCmd(beans));
        bind(7, true);
        // Bound to PC 7 as a line host: the from_type 1 bean and PC 8's bean are skipped, and of
        // the two matching beans only the first, "c", is returned.
        JSONArray cmds = ParseUtil.parseToRemoteCmd(beans);
        assertEquals(1, cmds.length());
        assertEquals("c", cmds.getJSONObject(0).getString("cmd_message"));
        // A reply with no bean from PC 7 gives null, not an empty array.
        assertNull(ParseUtil.parseToRemoteCmd(beans(bean(8, 2, result(1, 0, 4, "b")))));
    }

    /**
     * Sets a phone with id 1 whose current host has the given id and line flag, which the
     * heartbeat and parse tests match beans against.
     */
    private static void bind(int hostId, boolean line) {
        Phone phone = new Phone();
        phone.setPhoneId(1);
        Host host = new Host();
        host.setHostId(hostId);
        host.setLineHost(line);
        phone.setCurHost(host);
        AppConfig.instance().setPhone(phone);
    }


    private static String beans(JSONObject... beans) throws Exception {
        // Wraps the beans in a code 1000 reply under setBeans.
        return new JSONObject().put("code", 1000).put("setBeans", new JSONArray(java.util.Arrays.asList(beans))).toString();
    }

    private static JSONObject bean(int from, int type, JSONObject... results) throws Exception {
        // cmd_param is the results array serialised to a string, so the code under test parses it
        // a second time.
        String cmdParam = new JSONArray(java.util.Arrays.asList(results)).toString();
        return new JSONObject().put("from_id", from).put("from_type", type).put("cmd_param", cmdParam);
    }

    /** One result: event, type, cmd_state, message, then the param's key and value if any. */
    private static JSONObject result(int event, int type, int state, String message, String... param) throws Exception {
        JSONObject p = new JSONObject();
        // Only a key and value pair is added; no param leaves an empty object, still serialised to
        // a string.
        if (param.length == 2) p.put(param[0], param[1]);
        return new JSONObject().put("cmd_state", state).put("event_id", event).put("event_type", type)
                .put("cmd_message", message).put("param", p.toString());
    }

    private static void call(HearBeatThread beat, String name, String json) throws Exception {
        // Looks up a private method taking one String, so name must match such a method in
        // HearBeatThread.
        Method m = HearBeatThread.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        m.invoke(beat, json);
    }
}
