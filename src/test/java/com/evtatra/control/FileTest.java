package com.evtatra.control;

import static com.evtatra.control.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evtatra.control.db.DBDao;
import com.evtatra.control.db.SPDao;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.DownloadInfo;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.model.Phone;
import com.evtatra.control.model.UploadInfo;
import com.evtatra.control.service.DownloadManager;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.service.UploadManager;
import com.evtatra.control.ui.ApplyActivity;
import com.evtatra.control.ui.FDownloadActivity;
import com.evtatra.control.ui.FHomeActivity;
import com.evtatra.control.ui.FUploadActivity;
import com.evtatra.control.ui.FUploadSelectActivity;
import com.evtatra.control.ui.MainActivity;
import com.evtatra.control.ui.SSetActivity;
import com.evtatra.control.ui.SStoLocActivity;
import com.evtatra.control.ui.WHomeActivity;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NotificationUtil;
import com.evtatra.control.utils.ParseUtil;
import com.evtatra.control.utils.PhoneNetworkFileUtil.MediaType;
import com.evtatra.control.utils.PhoneNetworkFileUtil;
import com.lidroid.xutils.http.HttpHandler;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/** The PC's files, uploads from the phone, home's records and the storage folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileTest {
    @Rule
    public StandIns standIns = new StandIns();
    private ActivityController<WHomeActivity> home;

    /** Constant's default folder is fixed by the first test in this JVM: this test's own is used instead. */
    @Before
    public void ownStorageFolder() {
        // Set before any screen reads the storage path, so each test writes its downloads into its
        // own folder.
        SPDao.getInstance().putValue("storage_location_path_key", Environment.getExternalStorageDirectory() + "/PCControl");
    }

    /** A later run on the PC's Wi-Fi: home opens ApplyActivity for the new PC, and accepting binds it. */
    private WHomeActivity startBound() {
        StandIns.onPcWifi();
        SPDao.getInstance().putValue("frist_install_app_key", false);
        MainActivity main = Screens.start(MainActivity.class, null);
        // Home is built from the intent MainActivity started and kept as a controller, so later
        // steps can pause and resume this same home.
        home = Robolectric.buildActivity(WHomeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null));
        ApplyActivity apply = Screens.next(home.get(), ApplyActivity.class);
        apply.findViewById(R.id.apply_yes).performClick();
        assertTrue(waitFor(apply::isFinishing));
        // CLEAR_TOP: the same home comes back
        assertEquals(WHomeActivity.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
        home.pause().resume();
        return home.get();
    }

    /** Home's file transfer button: the PC's tiles once loaded. */
    private FHomeActivity openPc() {
        home.get().findViewById(R.id.whome_transfer).performClick();
        FHomeActivity fhome = Screens.next(home.get(), FHomeActivity.class);
        AdapterView<?> grid = fhome.findViewById(R.id.fhome_grid);
        assertTrue(waitFor(() -> grid.getCount() == 4)); // upload, desktop, C:, D:
        return fhome;
    }

    private FDownloadActivity openTile(FHomeActivity fhome, String tile) {
        click(fhome.findViewById(R.id.fhome_grid), tile);
        // The tile opens its folder only after the PC answers.
        assertTrue(waitFor(() -> shadowOf(fhome).peekNextStartedActivity() != null));
        FDownloadActivity download = Screens.next(fhome, FDownloadActivity.class);
        AdapterView<?> list = download.findViewById(R.id.fdownload_list);
        // The folder's listing arrives off the main thread.
        assertTrue(waitFor(() -> list.getCount() > 0));
        return download;
    }

    /** The row showing the entry with that file name. */
    private static View row(AdapterView<?> list, String name) {
        // Idled so the adapter's latest changes are laid out before the rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String n = item instanceof NetworkFile ? ((NetworkFile) item).getFileName() : ((DownloadInfo) item).getFileName();
            // Only rows on screen have a child view; an entry scrolled out of view would give null
            // here.
            if (name.equals(n)) return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        throw new AssertionError(name + " not listed");
    }

    private static void click(AdapterView<?> list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File pcFile(String path) throws Exception {
        File f = new File(standIns.root, path);
        f.getParentFile().mkdirs();
        // Each PC file holds "bytes of " and its path, so a download can be traced to its source:
        // "bytes of D/docs/report.txt" is 26 bytes.
        Files.writeString(f.toPath(), "bytes of " + path);
        return f;
    }

    private static File phoneFile(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        if (FileUtil.checkFileType(path) == FileUtil.TYPE_PICTURE) {
            // Pictures get real PNG data (also under a .jpg name), so anything decoding them gets
            // a bitmap; other files get text.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3080c0);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else {
            Files.writeString(f.toPath(), "bytes of " + path);
        }
        return f;
    }

    /** Writes what the screen (or the dialog over it) shows once its animations have run. */
    private static void shot(Object screen, String name) throws Exception {
        // One second of looper time lets animations end before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        if (screen instanceof Activity) {
            Screens.shot((Activity) screen, name); // drawn twice: a pager's indicator follows its last draw
            Screens.shot((Activity) screen, name);
            return;
        }
        Screens.shot(((Dialog) screen).getWindow().getDecorView(), name);
    }

    private static boolean notified(String title) {
        for (Notification n : NotificationUtil.notifyMap.values()) {
            // A notification is identified by its ticker text only.
            if (title.equals(String.valueOf(n.tickerText))) return true;
        }
        return false;
    }

    /** Picks the PC folder at drive\folder in FUploadSelectActivity (started by from) and hands it back. */
    private void pickPcFolder(Activity from, String drive, String folder) throws Exception {
        FUploadSelectActivity select = Screens.next(from, FUploadSelectActivity.class);
        AdapterView<?> list = select.findViewById(R.id.fupload_select_list);
        assertTrue(waitFor(() -> list.getCount() >= 3)); // desktop, C:, D: and any other drive
        row(list, drive).findViewById(R.id.content).performClick();
        // The drive is open once its path is shown; only then is its folder row listed.
        assertTrue(waitFor(() -> text(select, R.id.fupload_select_absolute_path).equals(drive)));
        // This button on the folder's row selects the folder instead of opening it.
        row(list, folder).findViewById(R.id.file_select_select_parent).performClick();
        shot(select, "fupload_select");
        select.findViewById(R.id.fupload_select_determine).performClick();
        // The picker's result is handed back to the screen that started it, as the system would.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void browseDesktopAndDrivesThenDownload() throws Exception {
        pcFile("C/Users/pc/Desktop/note.txt");
        pcFile("D/docs/report.txt");
        pcFile("D/docs/slides.ppt");
        startBound();
        FHomeActivity fhome = openPc();
        FDownloadActivity desktop = openTile(fhome, "Desktop");
        assertEquals("C:/Users/pc/Desktop", text(desktop, R.id.fdownload_absolute_path));
        row(desktop.findViewById(R.id.fdownload_list), "note.txt");
        // Closes the desktop listing so the next tile starts a fresh FDownloadActivity.
        desktop.finish();

        FDownloadActivity d = openTile(fhome, "D:");
        AdapterView<?> list = d.findViewById(R.id.fdownload_list);
        click(list, "docs");
        assertTrue(waitFor(() -> text(d, R.id.fdownload_absolute_path).equals("D:/docs")));
        d.findViewById(R.id.header_left).performClick(); // up
        assertTrue(waitFor(() -> text(d, R.id.fdownload_absolute_path).equals("D:")));
        click(list, "docs"); // D: also lists two entries (docs, games): wait for the folder itself
        assertTrue(waitFor(() -> text(d, R.id.fdownload_absolute_path).equals("D:/docs")));
        row(list, "report.txt").findViewById(R.id.parent_select).performClick();
        row(list, "slides.ppt").findViewById(R.id.parent_select).performClick();
        // The download button shows how many entries are selected.
        assertEquals("下载(2)", text(d, R.id.fdownload_file));
        shot(d, "fdownload_selected");
        d.findViewById(R.id.fdownload_file).performClick();

        File saved = new File(AppConfig.instance().getStorageLocationPath(), "slides.ppt");
        List<DownloadInfo> records = PermanentService.getDownloadManager(d).getDownloadRecord();
        // The manager's record list is shared and fills from another thread, so both entries are
        // polled until they succeed.
        assertTrue(waitFor(() -> records.size() == 2 && records.get(0).getState() == DownloadManager.STATE_SUCCESS && records.get(1).getState() == DownloadManager.STATE_SUCCESS));
        assertEquals("bytes of D/docs/slides.ppt", Files.readString(saved.toPath()));
        assertEquals("下载成功，请在首页的记录中查看", ShadowToast.getTextOfLatestToast());
        assertTrue(notified("report.txt") && notified("slides.ppt"));
        home.pause().resume(); // back home
        AdapterView<?> recordList = home.get().findViewById(R.id.whome_record_list);
        assertEquals(2, recordList.getCount());
        // 26 bytes: "bytes of " (9) plus "D/docs/report.txt" (17).
        assertEquals("26B", ((TextView) row(recordList, "report.txt").findViewById(R.id.record_size)).getText().toString());
        shot(home.get(), "whome_records");
    }

    @Test
    public void renameMoveAndDeleteAPcFile() throws Exception {
        pcFile("D/a.txt");
        pcFile("D/b.txt");
        startBound();
        FDownloadActivity d = openTile(openPc(), "D:");
        // Made after the D: listing loaded; the folder picker lists the PC's drives again and
        // finds E:.
        new File(standIns.root, "E/box").mkdirs(); // a folder on another drive
        AdapterView<?> list = d.findViewById(R.id.fdownload_list);
        List<DownloadInfo> records = PermanentService.getDownloadManager(d).getDownloadRecord();

        // Rename acts on the selected entry.
        row(list, "a.txt").findViewById(R.id.parent_select).performClick();
        d.findViewById(R.id.fdownload_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.fdownload_rename)).setText("c.txt");
        shot(rename, "fdownload_rename");
        rename.findViewById(R.id.fdownload_save).performClick();
        assertTrue(waitFor(() -> "重命名成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(new File(standIns.root, "D/c.txt").exists());
        assertFalse(new File(standIns.root, "D/a.txt").exists());
        row(list, "c.txt").findViewById(R.id.parent_select).performClick();
        d.findViewById(R.id.fdownload_file).performClick(); // the renamed file downloads under its new name
        assertTrue(waitFor(() -> records.size() == 1 && records.get(0).getState() == DownloadManager.STATE_SUCCESS));
        assertEquals("bytes of D/a.txt", Files.readString(new File(AppConfig.instance().getStorageLocationPath(), "c.txt").toPath()));

        row(list, "c.txt").findViewById(R.id.parent_select).performClick();
        d.findViewById(R.id.fdownload_move).performClick();
        pickPcFolder(d, "E:", "box");
        assertTrue(waitFor(() -> list.getCount() == 2)); // games, b.txt
        assertTrue(new File(standIns.root, "E/box/c.txt").exists());
        row(list, "b.txt").findViewById(R.id.parent_select).performClick();
        d.findViewById(R.id.fdownload_file).performClick(); // the open folder is still D:'s
        assertTrue(waitFor(() -> records.size() == 2 && records.get(0).getState() == DownloadManager.STATE_SUCCESS));
        assertEquals("bytes of D/b.txt", Files.readString(new File(AppConfig.instance().getStorageLocationPath(), "b.txt").toPath()));

        row(list, "b.txt").findViewById(R.id.parent_select).performClick();
        d.findViewById(R.id.fdownload_delete).performClick();
        shot(ShadowDialog.getLatestDialog(), "fdownload_delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.fdownload_delete).performClick();
        assertTrue(waitFor(() -> list.getCount() == 1));
        assertFalse(new File(standIns.root, "D/b.txt").exists());
        shot(d, "fdownload_after_delete");
    }

    @Test
    public void renamingToABlankNameIsRefused() throws Exception {
        pcFile("D/a.txt");
        startBound();
        FDownloadActivity d = openTile(openPc(), "D:");
        row(d.findViewById(R.id.fdownload_list), "a.txt").findViewById(R.id.parent_select).performClick();
        d.findViewById(R.id.fdownload_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.fdownload_rename)).setText("  ");
        rename.findViewById(R.id.fdownload_save).performClick();
        // No wait: a blank name is refused on the spot. The dialog stays open and the PC file
        // keeps its name.
        assertEquals("数据有误", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        assertTrue(new File(standIns.root, "D/a.txt").exists());
    }

    /** MediaStore on the phone: every picture, audio or video file on its external storage. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The kind of media comes from the URI path only; selection, arguments and order are
            // ignored.
            int type = uri.getPath().contains("images") ? FileUtil.TYPE_PICTURE
                    : uri.getPath().contains("audio") ? FileUtil.TYPE_AUDIO : FileUtil.TYPE_VIDEO;
            // The cursor takes the caller's columns, but every row holds name then path, so
            // callers must ask for exactly two columns in that order or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            try {
                // Every file on the phone's external storage is walked on each query, so files
                // written before the query are always found.
                Files.walk(Environment.getExternalStorageDirectory().toPath()).map(java.nio.file.Path::toFile)
                        .filter(f -> f.isFile() && FileUtil.checkFileType(f.getName()) == type)
                        .forEach(f -> cursor.addRow(new Object[] {f.getName(), f.getPath()}));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadPicturesAudioVideoAndFiles() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        phoneFile("DCIM/Camera/p1.png");
        phoneFile("DCIM/Camera/p2.jpg");
        phoneFile("Music/song.mp3");
        phoneFile("Movies/clip.mp4");
        phoneFile("Documents/notes.txt");
        new File(standIns.root, "D/inbox").mkdirs();
        startBound();
        FHomeActivity fhome = openPc();
        click(fhome.findViewById(R.id.fhome_grid), "上传到电脑");
        FUploadActivity upload = Screens.next(fhome, FUploadActivity.class);
        File inbox = new File(standIns.root, "D/inbox");

        AdapterView<?> folders = upload.findViewById(R.id.image_list);
        shot(upload, "fupload_image_folders");
        click(folders, "Camera");
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> grid = upload.findViewById(R.id.image_grid_grid);
        // Only the two pictures in Camera.
        assertEquals(2, grid.getCount());
        // Tapping a picture selects it, and the upload button counts it.
        click(grid, "p2.jpg");
        assertEquals("上传(1)", text(upload, R.id.fupload_file));
        shot(upload, "fupload_images");
        upload.findViewById(R.id.fupload_ll_location).performClick();
        pickPcFolder(upload, "D:", "inbox");
        assertEquals("inbox", text(upload, R.id.fupload_location));
        upload.findViewById(R.id.fupload_file).performClick();
        File p2 = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p2.jpg");
        // The upload finishes off the main thread; equal lengths show the whole file arrived.
        assertTrue(waitFor(() -> new File(inbox, "p2.jpg").length() == p2.length()));
        assertTrue(notified("p2.jpg"));

        int[] tabs = {R.id.fupload_audio, R.id.fupload_video, R.id.fupload_file1};
        int[] lists = {R.id.audio_list, R.id.video_list, R.id.file_list};
        String[] sources = {"Music/song.mp3", "Movies/clip.mp4", "Documents/notes.txt"};
        for (int i = 0; i < 3; i++) {
            upload.findViewById(tabs[i]).performClick();
            AdapterView<?> list = upload.findViewById(lists[i]);
            if (i == 2) { // the phone's folders: the SD card, then Documents
                click(list, Environment.getExternalStorageDirectory().getName());
                click(list, "Documents");
            }
            File from = new File(Environment.getExternalStorageDirectory(), sources[i]), sent = new File(inbox, from.getName());
            // Media rows are selected by tapping the row; file rows by their select button.
            row(list, from.getName()).findViewById(i == 2 ? R.id.parent_select : R.id.parent_container).performClick();
            shot(upload, "fupload_" + i);
            upload.findViewById(R.id.fupload_file).performClick();
            assertTrue(waitFor(() -> sent.length() == from.length()));
        }
    }

    /** A rotation while a picture folder is open: the screen comes back with the picture folders, which open again. */
    @Test
    public void uploadScreenSurvivesARotation() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        phoneFile("DCIM/Camera/p1.png");
        startBound();
        FHomeActivity fhome = openPc();
        click(fhome.findViewById(R.id.fhome_grid), "上传到电脑");
        ActivityController<FUploadActivity> screen = Robolectric.buildActivity(FUploadActivity.class,
                shadowOf(fhome).getNextStartedActivity()).setup();
        click(screen.get().findViewById(R.id.image_list), "Camera");
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation stands for a rotation: the screen is rebuilt from scratch.
        FUploadActivity upload = screen.recreate().get();
        shot(upload, "fupload_rotated");
        click(upload.findViewById(R.id.image_list), "Camera");
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> grid = upload.findViewById(R.id.image_grid_grid);
        assertTrue(grid.isShown());
        assertEquals(1, grid.getCount());
        // Back from the picture grid returns to the folder list rather than closing the screen.
        upload.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upload.findViewById(R.id.image_list).isShown());
    }

    private static void record(String name, int state) throws Exception {
        DownloadInfo info = new DownloadInfo();
        info.setFileName(name);
        info.setFileSavePath(AppConfig.instance().getStorageLocationPath());
        info.setState(state);
        info.setFileLength(200);
        // A finished record shows all 200 bytes; any other state shows 50.
        info.setProgress(state == DownloadManager.STATE_SUCCESS ? 200 : 50);
        info.setDate(new Date());
        DBDao.instance().getDBUtils().saveOrUpdate(info);
        File f = new File(info.getFileSavePath(), name);
        f.getParentFile().mkdirs();
        // Written under tmp first and then moved, so pictures are real PNG files in the storage
        // folder.
        Files.move(phoneFile("tmp/" + name).toPath(), f.toPath());
    }

    @Test
    public void homeRecordsOpenShareCancelAndDelete() throws Exception {
        record("shot.png", DownloadManager.STATE_SUCCESS);
        record("report.txt", DownloadManager.STATE_SUCCESS);
        record("part.zip", DownloadManager.STATE_FAILURE);
        File dir = new File(AppConfig.instance().getStorageLocationPath());
        WHomeActivity home = startBound();
        AdapterView<?> records = home.findViewById(R.id.whome_record_list);
        // Failed downloads are listed as records too.
        assertEquals(3, records.getCount());
        shot(home, "whome_record_kinds");

        row(records, "shot.png").findViewById(R.id.record_content_containor).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/png", open.getType());
        assertEquals(new File(dir, "shot.png").getPath(), open.getData().getPath());

        row(records, "shot.png").findViewById(R.id.record_share).performClick();
        // Read from home's private field so the shared file can be checked.
        UMSocialService share = ReflectionHelpers.getField(home, "mController");
        assertEquals(new File(dir, "shot.png"), share.getShareMedia().asFileImage());
        shot(ShadowDialog.getLatestDialog(), "whome_share_board");
        share.dismissShareBoard();

        // Tapping an unfinished record's progress area asks whether to cancel it.
        row(records, "part.zip").findViewById(R.id.record_progress_containor).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        shot(cancel, "whome_cancel_download");
        cancel.findViewById(R.id.download_determine).performClick();
        // Cancelling removes the record and its partial file.
        assertEquals(2, records.getCount());
        assertFalse(new File(dir, "part.zip").exists());

        // Edit mode shows each row's check box and the select-all and delete controls.
        home.findViewById(R.id.whome_edit).performClick();
        row(records, "report.txt").findViewById(R.id.record_select).performClick();
        assertEquals("已选择1项", text(home, R.id.whome_select_num));
        home.findViewById(R.id.whome_select_all_container).performClick();
        assertEquals("已选择2项", text(home, R.id.whome_select_num));
        assertTrue(((CheckBox) row(records, "shot.png").findViewById(R.id.record_select)).isChecked());
        shot(home, "whome_edit");
        home.findViewById(R.id.whome_delete).performClick();
        assertEquals(0, records.getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.whome_no_record).getVisibility());
        assertFalse(new File(dir, "shot.png").exists() || new File(dir, "report.txt").exists());
        // Deleting also empties the database table, so a later run lists nothing.
        assertTrue(DBDao.instance().getDBUtils().findAll(DownloadInfo.class).isEmpty());
    }

    @Test
    public void chooseWhereDownloadsAreSaved() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        new File(sd, "Download").mkdirs();
        new File(sd, "Pictures/Old").mkdirs();
        WHomeActivity home = startBound();
        home.findViewById(R.id.header_reverse).performClick();
        home.findViewById(R.id.menu_set).performClick();
        SSetActivity set = Screens.next(home, SSetActivity.class);
        assertEquals(AppConfig.instance().getStorageLocationPath(), text(set, R.id.save_file_location));
        set.findViewById(R.id.set_app_set).performClick();
        SStoLocActivity loc = Screens.next(set, SStoLocActivity.class);
        AdapterView<?> list = loc.findViewById(R.id.sstroloc_select_list);
        // The folder's icon opens it; its row area below selects it.
        row(list, "Pictures").findViewById(R.id.file_logo).performClick(); // opens it
        assertEquals(sd + "/Pictures", text(loc, R.id.sstroloc_select_absolute_path));
        loc.findViewById(R.id.header_return).performClick(); // and back
        row(list, "Download").findViewById(R.id.file_parent_ll).performClick();
        shot(loc, "sstoloc_select");
        loc.findViewById(R.id.sstroloc_select_determine).performClick();
        // The chosen folder is handed back to SSetActivity, as the system would.
        shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivityForResult().intent,
                shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
        assertEquals(sd + "/Download", text(set, R.id.save_file_location));
        shot(set, "sset");
        AppConfig.destroy(); // a later run reads it back
        assertEquals(sd + "/Download", AppConfig.instance().getStorageLocationPath());
    }

    @Test
    public void disksParseWithTheDesktopFirst() throws Exception {
        StandIns.onPcWifi();
        // Each disk entry maps a URL to the drive's path, with its name beside it.
        String key = "{\"http://192.168.155.1:999\":";
        List<NetworkFile> disks = ParseUtil.parseToNetworkFiles(new JSONArray("[" + key + "\"C:\\\\\",\"name\":\"系统\"},"
                + key + "\"C:\\\\Users\\\\小 明\\\\Desktop\\\\\",\"name\":\"桌面\"}," + key + "\"E:\\\\\",\"name\":\"数据\"}]"));
        assertEquals(3, disks.size());
        NetworkFile desktop = disks.get(0);
        assertEquals("Desktop", desktop.getFileName());
        assertEquals("桌面", desktop.getNickName());
        // The desktop's path is its parent folder under "我的电脑"; a drive's own path is just "我的电脑".
        assertEquals("我的电脑/C:/Users/小 明", desktop.getFilePath());
        // The key's host is not kept: the URL takes the PC address from the Wi-Fi set up above,
        // and only the port and path come from the entry.
        assertEquals("http://127.0.0.1:999/Users/小 明/Desktop", desktop.getUrl());
        // The encoded URL percent-encodes each UTF-8 byte of the path and turns the space into
        // %20.
        assertEquals("http://127.0.0.1:999/Users/%E5%B0%8F%20%E6%98%8E/Desktop", desktop.getEncodeUrl());
        // For disks the size field holds a drawable id: the desktop icon, or one picked by the
        // drive letter.
        assertEquals(R.drawable.disk_table, desktop.getSize());
        NetworkFile c = disks.get(1);
        assertEquals("C:", c.getFileName());
        assertEquals("系统(C:)", c.getNickName());
        assertEquals("我的电脑", c.getFilePath());
        assertEquals("http://127.0.0.1:999", c.getEncodeUrl());
        assertEquals(R.drawable.demo_disk_c, c.getSize());
        assertEquals(R.drawable.demo_disk_e, disks.get(2).getSize());
    }

    @Test
    public void fileTypesAndNames() {
        String[] names = {"a.JPG", "b.rar", "c.mp4", "d.mp3", "e.pptx", "f.xls", "g.pdf", "h.docx", "i.txt", "noext"};
        for (int i = 0; i < names.length; i++) {
            // The expected type is i + 2, capped at 10: "a.JPG" gives 2, whatever its case;
            // "i.txt" and "noext" both give 10.
            assertEquals(names[i], Math.min(i + 2, 10), FileUtil.checkFileType(names[i]));
        }
        assertEquals("c.txt", FileUtil.getFileName("/a/b/c.txt"));
        assertEquals("/a/b", FileUtil.getFilePath("/a/b/c.txt"));
        assertEquals("image/png", FileUtil.getDataType("x.PNG"));
        assertEquals("*/*", FileUtil.getDataType("noext"));
    }

    /** The phone's storage cannot be listed (here its folder is gone): the file root still shows the SD card. */
    @Test
    public void anUnlistableSdCardShowsEmpty() {
        // The folder is still empty here, so delete succeeds.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        PhoneNetworkFileUtil.initNetworkFileMap(RuntimeEnvironment.getApplication(), MediaType.FILE);
        // The SD card entry is still returned, with a size of 0.
        assertEquals(0, PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.FILE, PhoneNetworkFileUtil.getPhoneFile()).get(0).getSize());
    }

    @Test
    public void phoneListings() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File sd = Environment.getExternalStorageDirectory();
        phoneFile("DCIM/Camera/p1.png");
        phoneFile("DCIM/Camera/p2.jpg");
        phoneFile("Pictures/s.gif");
        phoneFile("Music/song.mp3");
        phoneFile("Docs/b.txt");
        new File(sd, "Docs/sub").mkdirs();
        android.content.Context ctx = RuntimeEnvironment.getApplication();

        PhoneNetworkFileUtil.initNetworkFileMap(ctx, MediaType.IMAGE);
        List<NetworkFile> folders = PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.IMAGE, PhoneNetworkFileUtil.getPhoneFile());
        assertEquals(2, folders.size());
        // The order of the two picture folders is not fixed.
        NetworkFile camera = folders.get(folders.get(0).getFileName().equals("Camera") ? 0 : 1);
        assertEquals(2, camera.getSize());
        List<NetworkFile> pictures = PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.IMAGE, camera);
        assertEquals(2, pictures.size());
        assertEquals("file://" + sd + "/DCIM/Camera/" + pictures.get(0).getFileName(), pictures.get(0).getUrl());

        PhoneNetworkFileUtil.initNetworkFileMap(ctx, MediaType.AUDIO);
        List<NetworkFile> audio = PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.AUDIO, null);
        assertEquals("song.mp3", audio.get(0).getFileName());
        assertEquals(1, audio.size());

        PhoneNetworkFileUtil.initNetworkFileMap(ctx, MediaType.FILE);
        List<NetworkFile> root = PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.FILE, PhoneNetworkFileUtil.getPhoneFile());
        assertEquals("SD卡", root.get(0).getNickName());
        assertEquals(1, root.size());
        List<NetworkFile> top = PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.FILE, root.get(0));
        assertEquals("DCIM", top.get(0).getFileName());
        // Docs is the second top-level entry.
        List<NetworkFile> docs = PhoneNetworkFileUtil.syncNetworkFileHttp(MediaType.FILE, top.get(1));
        assertEquals("sub", docs.get(0).getFileName()); // folders first
        assertEquals(FileUtil.TYPE_FOLDER, docs.get(0).getType());
        assertEquals("b.txt", docs.get(1).getFileName());
        assertEquals(FileUtil.TYPE_OTHER, docs.get(1).getType());
        assertEquals(new File(sd, "Docs/b.txt").length(), docs.get(1).getSize());
    }

    /** A long upload reports progress many times on one notification, which keeps its size and title. */
    @Test
    public void uploadProgressKeepsItsNotificationsSize() {
        NotificationUtil.notifyUpload(RuntimeEnvironment.getApplication(), "a.txt", 1);
        NotificationUtil.updateUploadNotify(0.1, 1);
        int size = size(NotificationUtil.notifyMap.get(1).contentView);
        // 88 more updates, up to 98%.
        for (int i = 11; i < 99; i++) NotificationUtil.updateUploadNotify(i / 100.0, 1);
        RemoteViews views = NotificationUtil.notifyMap.get(1).contentView;
        // The serialized view keeps its size, so updates replace its values rather than pile up.
        assertEquals(size, size(views));
        View shown = views.apply(RuntimeEnvironment.getApplication(), null);
        // The last update, 0.98, is shown as 98%.
        assertEquals("a.txt 98%", ((TextView) shown.findViewById(R.id.upload_des)).getText() + " "
                + ((TextView) shown.findViewById(R.id.txtProcess)).getText());
    }

    private static int size(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        // The parcel's data size measures how much the remote views carry.
        views.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    @Test
    public void uploadStates() throws Exception {
        StandIns.onPcWifi();
        Phone phone = new Phone();
        phone.setPhoneId(7);
        AppConfig.instance().setPhone(phone);
        String dir = phoneFile("Docs/a.txt").getParent();
        UploadManager uploads = PermanentService.getUploadManager(RuntimeEnvironment.getApplication());
        assertFalse(uploads.isUploading());
        // With the PC stopped the upload fails.
        standIns.pc.stop();
        uploads.addNewUpload(CmdUtil.getLocUrl() + "/upload", "a.txt", dir, "D:/", true, null);
        UploadInfo failed = uploads.getUploadInfo(0);
        assertTrue(waitFor(() -> failed.getState() == HttpHandler.State.FAILURE));
        assertTrue(uploads.isUploading()); // a failed upload counts until it is removed
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The failed upload posts no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        standIns.pc.start(); // resumed, it goes where it was first sent
        // Grants the phone id 7 set above, so the resumed upload is accepted.
        standIns.pc.grant(7);
        uploads.resumeUpload(0, null);
        assertTrue(waitFor(() -> failed.getState() == HttpHandler.State.SUCCESS));
        assertEquals("bytes of Docs/a.txt", Files.readString(new File(standIns.root, "D/a.txt").toPath()));
        uploads.removeUpload(failed);
        assertFalse(uploads.isUploading());
    }
}
