package com.evtatra.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evtatra.control.db.DBDao;
import com.evtatra.control.db.SPDao;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.utils.EnvUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NotificationUtil;
import com.evtatra.control.utils.PhoneNetworkFileUtil;

import com.umeng.update.UmengUpdateAgent;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import stub.server.CloudStandIn;
import stub.server.PcStandIn;

/**
 * Test harness the tests share: as a JUnit rule ({@code @Rule public StandIns standIns = new StandIns();})
 * it starts the PC stand-in on 127.0.0.1:999 (drives in a temp folder) and the cloud stand-in on
 * 127.0.0.1:10002/10014 (linked to the PC, answering sync with a 1 s poll interval), and stops them after
 * the test. heartbeat.example and downloads.example reach 127.0.0.1 through src/test/resources/hosts.
 */
public class StandIns extends ExternalResource {
    public File root;
    public PcStandIn pc;
    public CloudStandIn cloud;

    @Override
    protected void before() throws Throwable {
        resetApp();
        root = Files.createTempDirectory("pc-root").toFile();
        pc = new PcStandIn(root, 999);
        cloud = new CloudStandIn(10002, 10014);
        cloud.attach(pc);
        cloud.setNextGetTime(1);
        pc.start();
        cloud.start();
    }

    @Override
    protected void after() {
        cloud.stop();
        if (pc.isRunning()) pc.stop();
        try {
            // The reverse order deletes children before their folders, because File.delete fails
            // on a folder that is not empty.
            Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception e) {
            // Cleanup errors are only printed, so a failed delete does not fail the test.
            e.printStackTrace();
        }
    }

    /**
     * Robolectric keeps the app's classes loaded from test to test: the singletons and the static
     * context copies made for an earlier test's application are dropped or pointed at this one.
     */
    private static void resetApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.destroy();
        set(DBDao.class, "sDBDao", null);
        set(SPDao.class, "_instance", null);
        set(PermanentService.class, "DOWNLOAD_MANAGER", null);
        set(PermanentService.class, "UPLOAD_MANAGER", null);
        set(FileUtil.class, "mCtx", app);
        set(EnvUtil.class, "mCtx", app);
        set(EnvUtil.class, "mTelMgr", app.getSystemService(Context.TELEPHONY_SERVICE));
        set(EnvUtil.class, "mPackMgr", app.getPackageManager());
        for (String field : new String[] {"mVerInfo", "mPhoneInfo", "mPackInfo"}) set(EnvUtil.class, field, null);
        for (String field : new String[] {"sImageMap", "sAudioList", "sVideoList", "sFileMap"}) {
            set(PhoneNetworkFileUtil.class, field, null);
        }
        NotificationUtil.notifyMap.clear();
        set(UmengUpdateAgent.class, "sListener", null);
        set(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Only static fields can be set this way. A wrong name throws NoSuchFieldException, and a
     * static final field throws IllegalAccessException, either of which fails before().
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Wi-Fi connected, and the gateway is the PC stand-in (127.0.0.1). */
    public static void onPcWifi() {
        // DhcpInfo holds the address low byte first: 0x0100007F is 7F.00.00.01, that is 127.0.0.1.
        wifi(0x0100007F, "PC-WiFi");
    }

    /** Wi-Fi connected to another network: its gateway 127.0.0.2 has no PC, so the app goes through the cloud. */
    public static void offPcWifi() {
        // 0x0200007F read low byte first is 127.0.0.2.
        wifi(0x0200007F, "Other-WiFi");
    }

    private static void wifi(int gateway, String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Mobile is marked disconnected, so Wi-Fi is the only connected network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The per-type info and the active network are both set, so the app sees Wi-Fi whichever
        // one it reads.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        shadowOf(wm).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Idles the main looper until the condition holds, at most about 20 s; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        // 400 checks with 50 ms sleeps is about 20 s, plus the time spent idling.
        for (int i = 0; i < 400; i++) {
            // Idling first runs the work queued on the main thread, such as results posted back
            // from background threads. Without it the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so the test stops instead of going on
                // waiting.
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
