/*
 * Drives the main screen. It binds the phone to a host, lists downloaded records with an edit mode
 * for selecting and deleting several at once, and turns screen captures into downloads. onCreate
 * injects views and sets up sharing, the download-cancel dialog and the sliding menu, then starts
 * initBind. initBind's nested callbacks register the phone, scan for hosts, may pick a default
 * host or open the apply screen, and refresh the panels. onResume reloads the menu, records and
 * title, then registers two broadcast receivers and a shake listener, all of which onPause
 * removes. mRecordArray is the shared state: the adapter, the select-all and delete handlers and
 * every row holder read it, and initRecord replaces it after downloads or deletions.
 */
package com.evtatra.control.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sensor.controller.UMShakeService;
import com.umeng.socialize.sensor.controller.impl.UMShakeServiceFactory;
import com.umeng.socialize.sensor.strategy.UMSensorStrategy;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.evtatra.control.R;
import com.evtatra.control.common.ControlApp;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.DownloadInfo;
import com.evtatra.control.model.Host;
import com.evtatra.control.service.DownloadManager;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.BitmapUtil;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.ECmdUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.SearchUtil;
import com.evtatra.control.utils.ShareUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.TimeUtil;
import com.evtatra.control.utils.UIUtil;
import com.evtatra.control.utils.UnitUtil_B;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.whome)
public class WHomeActivity extends BaseActivity {
    public static final String TAG = WHomeActivity.class.getSimpleName();
    /**
     * Together with ACTIVITY_NAME, names the explicit component in another package that
     * openWifiUniversal launches.
     */
    private static final String PACKAGE_NAME = "com.evtatra.universal";
    private static final String ACTIVITY_NAME = "com.evtatra.universal.ui.MainActivity";
    @ViewInject(R.id.header_title)
    private CheckedTextView mHeadTitle;

    /**
     * Edit-mode toggle. Its checked state decides whether rows show checkboxes or icons, whether
     * row taps open files, and what the back key does.
     */
    @ViewInject(R.id.whome_edit)
    private CheckBox mRecodEdit;
    @ViewInject(R.id.whome_select_all)
    private CheckBox mSelectAll;
    @ViewInject(R.id.whome_select_des)
    private TextView mSelectAllDes;
    /**
     * Shows how many rows are selected, formatted with select_num_item. initRecord resets it to 0.
     */
    @ViewInject(R.id.whome_select_num)
    private TextView mSelectNum;

    /**
     * These three panels are mutually exclusive and initVisibility chooses between them: no host
     * bound, bound with no records, and bound with records.
     */
    @ViewInject(R.id.whome_no_wifimaster)
    private View mNoWiFiMaster;
    @ViewInject(R.id.whome_no_record)
    private View mNoRecord;
    @ViewInject(R.id.whome_you_record)
    private View mYouRecord;
    /**
     * Bottom bar holding the cancel and delete buttons. showDialog and dismissDialog slide it in
     * and out while edit mode is on.
     */
    @ViewInject(R.id.whome_dialog)
    private View mEditDialog;
    @ViewInject(R.id.whome_record_list)
    private ListView mRecordList;
    @ViewInject(R.id.whome_window_reference)
    private View mWindowReference;
    /**
     * Confirmation dialog for removing an unfinished download. mDownloadHolder holds the record it
     * acts on.
     */
    private Dialog mDownloadDialog;
    private DownloadHolder mDownloadHolder;

    /**
     * Created here but attached in initRecord, after mRecordArray has been loaded, because
     * getCount reads that list directly.
     */
    private RecordAdapter mRecordAdapter = new RecordAdapter();
    /**
     * Views and click handlers of the sliding menu. It stays null until initMenu first runs, which
     * is why the scan callback checks it before writing the host name.
     */
    private MenuHolder mMenuHolder;

    /**
     * Records from the download manager, replaced on each initRecord. Rows index into it by
     * position, so its size must not change without the adapter being notified.
     */
    private List<DownloadInfo> mRecordArray;

    private SlidingMenu mSlidingMenu;

    private Animation mDialogEnter;
    private Animation mDialogExit;

    private ScreenshotReceiver mReceiver;
    /**
     * Share service configured in initView and opened by shareClick. onKeyDown dismisses its board
     * on every key press.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    private DownloadReceiver mDownloadReceiver;
    private DownloadManager mDownloadManager;
    /**
     * Tracks whether mEditDialog is showing, so repeated show or dismiss calls do not replay the
     * enter or exit animation.
     */
    private boolean isShowDialog = false;
    /**
     * Shake sensor service, registered in onResume and unregistered in onPause. A shake triggers
     * the same capture as the search button.
     */
    private UMShakeService mShakeController = UMShakeServiceFactory
            .getShakeService("com.umeng.share");
    /**
     * Image loader wrapper used for the inline previews of picture records; it is recycled in
     * onDestroy.
     */
    private BitmapUtil mBitmapUtil = new BitmapUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and @OnClick methods of this activity. It must run before
        // anything reads those fields.
        ViewUtils.inject(this);

        initView();
    }

    private void initView() {
        // The download manager comes from the long-lived service and supplies the records shown in
        // the list.
        mDownloadManager = PermanentService.getDownloadManager(this);
        // Both receivers are created once here, then registered in onResume and unregistered in
        // onPause.
        mReceiver = new ScreenshotReceiver();
        mDownloadReceiver = new DownloadReceiver();

        mDialogEnter = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
        mDialogExit = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);

        // Chooses which share platforms appear on the board that shareClick opens, and in what
        // order.
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA, SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
        mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA,
                SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
        
        // The menu is built before initBind so the scan callback can usually write the chosen
        // host's name into it. The callback still checks for null.
        initDownloadDialog();
        initMenu();
        initBind(0);
    }

    /**
     * Builds the cancel-download dialog once. Its buttons reach DownloadHolder because that holder
     * is injected into the inflated view.
     */
    private void initDownloadDialog() {
        mDownloadHolder = new DownloadHolder();
        View view = View.inflate(this, R.layout.cancel_download_dialog, null);
        ViewUtils.inject(mDownloadHolder, view);

        mDownloadDialog = new Dialog(this, R.style.AppThemeDialogNoTitleBar2);
        mDownloadDialog.setContentView(view);
    }



    /**
     * Registers the phone, then scans for hosts, but only while no PC is bound. Registration is
     * retried by recursion: if the phone is still unregistered, the callback calls initBind with
     * num+1. This continues up to initBind(3), whose callback moves on to the scan whatever the
     * outcome, so there are at most four registration attempts. Each retry checks isBindPC again
     * and does nothing once a PC is bound.
     */
    private void initBind(final int num) {
        if (!AppConfig.instance().isBindPC()) {
            SearchUtil.registerPhone(this, new Runnable() {
                @Override
                public void run() {
                    if (!AppConfig.instance().isRegisterPhone() && num < 3) {
                        initBind(num + 1);
                        return;
                    }
                    // The push service starts after registration and before the scan.
                    PermanentService.startPushService(WHomeActivity.this);
                    SearchUtil searchUtil = new SearchUtil();
                    searchUtil.scanHostHttp(WHomeActivity.this, new SearchUtil.SearchCallBack() {
                        @Override
                        public void searchComplete(int scanState, List<Host> locAuthHosts, List<Host> searchLocHosts, List<Host> searchRemoteHosts) {
                            LogUtils.i(scanState + "");
                            // Only this scan state leads to the authorisation setup and the panel
                            // refresh. Any other value leaves the screen unchanged.
                            if (scanState == 0x11) {
                                // Runs before the default-host and unauthorised-host checks below,
                                // which consult AuthUtil with the same host lists.
                                AuthUtil.initAuth_Network_Line_Host(locAuthHosts, searchRemoteHosts, searchLocHosts);
                                //自动默认绑定
                                if (!AppConfig.instance().isBindPC() && !StrUtil.isEmpty(locAuthHosts)) {
                                    // getDefaultHost picks one host from the authorised local
                                    // list; a null result skips the selection.
                                    Host defaultHost = AuthUtil.getDefaultHost(locAuthHosts);
                                    if (defaultHost != null) {
                                        // The menu label is updated here directly because initMenu
                                        // will not run again until the next resume.
                                        AppConfig.instance().getPhone().setCurHost(defaultHost);
                                        if (mMenuHolder != null && mMenuHolder.menuPCName != null) {
                                            mMenuHolder.menuPCName.setText(defaultHost.getName());
                                        }
                                    }
                                }
                                //未授权显示授权页面
                                if (!AppConfig.instance().isBindPC()) {
                                    // The check runs again after the default-host step. Only if
                                    // the phone is still unbound does it look for local hosts that
                                    // the scan found but that are not authorised. It opens
                                    // ApplyActivity for the first of them, passing it under the
                                    // key host.
                                    List<Host> locUnauthHosts = AuthUtil.getLocUnauthHost(locAuthHosts,
                                            searchLocHosts);
                                    if (!StrUtil.isEmpty(locUnauthHosts)) {
                                        Intent it = new Intent(WHomeActivity.this, ApplyActivity.class);
                                        it.putExtra("host", locUnauthHosts.get(0));
                                        startActivity(it);
                                        overridePendingTransition(R.anim.in_right, R.anim.out_left);
                                    }
                                }
                                // Refreshes the panels so the no-host panel hides once a host is
                                // bound. This runs on every matching scan, even when neither step
                                // above changed anything.
                                initVisibility();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the left sliding menu once, then refreshes its host label on every call. It is called
     * from initView and again from onResume, so a host chosen while this screen was hidden shows
     * up when it returns.
     */
    private void initMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            View menu = getLayoutInflater().inflate(R.layout.menu, null, false);
            mSlidingMenu.setMode(SlidingMenu.LEFT);
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
            mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
            mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            mSlidingMenu.setFadeDegree(0.35f);
            // Attaches to this activity's content, so the menu slides in from the left and can be
            // dragged open from anywhere on the screen.
            mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            mSlidingMenu.setMenu(menu);
            // Menu width is 88% of the display width. On a 720 px display, 720 × 0.88 = 633.6, and
            // the int cast truncates it to 633.
            mSlidingMenu.setBehindWidth((int) (ControlApp.getDefaultDisplay().getWidth() * 0.88));

            mMenuHolder = new MenuHolder();
            // Injects the menu's views and @OnClick handlers into the holder, so taps on menu
            // items run the MenuHolder methods.
            ViewUtils.inject(mMenuHolder, menu);
        }
        if (!AppConfig.instance().isBindPC()) {
            mMenuHolder.menuPCName.setText(R.string.bind_no);
        } else {
            // When a PC is bound, the menu shows the current host's name and refreshes the
            // connected-phone count.
            mMenuHolder.menuPCName.setText(AppConfig.instance().getPhone().getCurHost().getName());
            mMenuHolder.queryConnPhone();
        }
    }

    /**
     * Reloads records from the download manager and rebinds the adapter. It runs on resume, after
     * a delete and after each finished screenshot download.
     */
    private void initRecord() {
        mRecordArray = mDownloadManager.getDownloadRecord();
        initVisibility();
        mRecordList.setAdapter(mRecordAdapter);
        // Any earlier selection count is dropped along with the old list.
        mSelectNum.setText(String.format(ResUtil.getString(R.string.select_num_item), 0));
        // Image loading pauses only while the list is flinging, not during a slow scroll:
        // pauseOnScroll is false and pauseOnFling is true.
        mRecordList.setOnScrollListener(new PauseOnScrollListener(BitmapUtil.getImageLoader(), false, true));
    }

    /**
     * Chooses the panel from the bind state and mRecordArray. Unbound shows only the no-host panel
     * and hides the edit toggle. Bound with an empty list shows the no-record panel. Bound with
     * records shows the list and the edit toggle.
     */
    private void initVisibility() {
        if (AppConfig.instance().isBindPC()) {
            mNoWiFiMaster.setVisibility(View.GONE);
            if (StrUtil.isEmpty(mRecordArray)) {
                mNoRecord.setVisibility(View.VISIBLE);
                mYouRecord.setVisibility(View.GONE);
                mRecodEdit.setVisibility(View.GONE);
            } else {
                mNoRecord.setVisibility(View.GONE);
                mYouRecord.setVisibility(View.VISIBLE);
                mRecodEdit.setVisibility(View.VISIBLE);
            }
        } else {
            mNoWiFiMaster.setVisibility(View.VISIBLE);

            mNoRecord.setVisibility(View.GONE);
            mYouRecord.setVisibility(View.GONE);
            mRecodEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the header to the network state, with the Wi-Fi name filled into the network_wifi
     * format string. Any other state from getNetworkState leaves the previous text in place.
     */
    private void initTitle() {
        switch (NetworkUtil.getNetworkState()) {
            case NetworkUtil.NO_CONNECT:
                mHeadTitle.setText(ResUtil.getString(R.string.network_no));
                break;
            case NetworkUtil.WIFI:
                mHeadTitle.setText(String.format(ResUtil.getString(R.string.network_wifi), NetworkUtil.getWiFiName()));
                break;
            case NetworkUtil.MOBILE:
                mHeadTitle.setText(ResUtil.getString(R.string.network_2G_3G));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu, records and title are refreshed on every resume so changes made while the
        // screen was hidden are shown.
        initMenu();
        initRecord();
        initTitle();

        IntentFilter screenshotFilter = new IntentFilter();
        screenshotFilter.addAction("broadcast.screenshot");
        // Screenshot results arrive as in-process local broadcasts, while download updates use a
        // global registration. onPause must unregister each one through the same mechanism.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, screenshotFilter);

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("broadcast.download");
        registerReceiver(mDownloadReceiver, downloadFilter);

        // A shake counts as a screenshot request and goes through the same network and binding
        // checks as the search button.
        mShakeController.registerShake(this,new UMSensorStrategy() {

            @Override
            public void shakeComplete() {
                MobclickAgent.onEvent(getApplicationContext(), "event_whome_screenshot");
                screenshotHttp();
            }

        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each call undoes a registration made in onResume, so the two stay paired across every
        // pause and resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        unregisterReceiver(mDownloadReceiver);
        mShakeController.unregisterShakeListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the preview images that mBitmapUtil loaded for the list rows.
        mBitmapUtil.recycle();
    }

    //==========HeadView====================
    @OnClick(R.id.header_reverse)
    public void openSlidingClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_menu");
        mSlidingMenu.showMenu();
    }

    /**
     * Enters or leaves edit mode based on the toggle's new checked state. Entering only needs a
     * row refresh so setLogo swaps icons for checkboxes. Leaving clears every selection by
     * unchecking select-all and running its handler, which also refreshes the rows and the
     * counter, before the edit bar slides out.
     */
    @OnClick(R.id.whome_edit)
    public void editClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_edit");
        if (mRecodEdit.isChecked()) {
            mRecodEdit.setText(R.string.cancel);
            showDialog(mEditDialog);
            mRecordAdapter.notifyDataSetChanged();
        } else {
            mRecodEdit.setText(R.string.edit);

            mSelectAll.setChecked(false);
            selectAllClick(mSelectAll);

            dismissDialog(mEditDialog);
        }
    }

    @OnClick(R.id.header_title)
    public void headTitleClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_title");
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_top, R.anim.out_bottom);
    }

    //==============Content===================

    @OnClick(R.id.whome_select_all_container)
    public void selectAllContainerClick(View v) {
        // setChecked does not fire the checkbox's click handler, so the handler is called
        // explicitly to apply the change.
        mSelectAll.setChecked(!mSelectAll.isChecked());
        selectAllClick(mSelectAll);
    }

    /**
     * Applies the select-all box state to every record, refreshes the rows and recounts. For
     * example, with 5 records the label shows 5 when the box is checked and 0 when it is
     * unchecked.
     */
    @OnClick(R.id.whome_select_all)
    public void selectAllClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_edit_select_all");
        if (mSelectAll.isChecked()) {
            mSelectAllDes.setText(R.string.cancel_all_select);
            setSelectAll(true);
        } else {
            mSelectAllDes.setText(R.string.select_all);
            setSelectAll(false);
        }
        mRecordAdapter.notifyDataSetChanged();

        mSelectNum.setText(String.format(ResUtil.getString(R.string.select_num_item), checkSelectNum()));
    }

    @OnClick(R.id.whome_cancel)
    public void cancelDeleteClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_edit_cancel");
        // Takes the same path as unchecking the toggle by hand, because setChecked alone does not
        // call editClick.
        mRecodEdit.setChecked(false);
        editClick(mRecodEdit);
    }

    /**
     * For each selected record, deletes its file from storage if it exists and removes the record
     * from the download manager. It then leaves edit mode and reloads the list.
     */
    @OnClick(R.id.whome_delete)
    public void deleteClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_edit_delete");
        List<DownloadInfo> deleteArray = new ArrayList<DownloadInfo>();
        for (DownloadInfo record : mRecordArray) {
            if (record.isSelect()) {
                File file = new File(record.getFileSavePath(), record.getFileName());
                if (file.exists()) {
                    file.delete();
                }
                deleteArray.add(record);
            }
        }
        // Removal runs in a second loop, after the walk over mRecordArray has ended, so
        // removeDownload is never called while that list is being iterated.
        for (DownloadInfo record : deleteArray) {
            mDownloadManager.removeDownload(record);
        }
        mRecodEdit.setChecked(false);
        editClick(mRecodEdit);
        // The reload comes after leaving edit mode so the panels reflect the shorter list. If
        // every record was deleted, initVisibility switches to the no-record panel.
        initRecord();
    }

    //==============Control======================

    @OnClick(R.id.whome_transfer)
    public void transferClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_file_transfer");
        // File transfer needs both a connection and a locally bound PC, unlike controlClick, which
        // accepts any binding.
        if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
            if (AppConfig.instance().isBindLocPC()) {
                Intent it = new Intent(this, FHomeActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_right, R.anim.out_left);
            } else {
                UIUtil.toast(getApplicationContext(), R.string.register_bind_loc);
            }
        } else {
            UIUtil.toast(getApplicationContext(), R.string.network_impassability);
        }
    }

    @OnClick(R.id.whome_search)
    public void searchClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_screenshot");
        screenshotHttp();
    }

    @OnClick(R.id.whome_control)
    public void controlClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_pc_control");
        if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
            // Any binding, local or remote, is enough to open remote control.
            if (AppConfig.instance().isBindPC()) {
                Intent it = new Intent(this, CHomeActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_right, R.anim.out_left);
            } else {
                UIUtil.toast(getApplicationContext(), R.string.register_bind);
            }
        } else {
            UIUtil.toast(getApplicationContext(), R.string.network_impassability);
        }
    }

    @OnClick(R.id.whome_no_wifimaster_search)
    public void searchAgainClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_search_again");
        // Restarts the registration and scan with a fresh retry count of 0.
        initBind(0);
    }

    @OnClick(R.id.whome_no_wifimaster_switch)
    public void switchNetworkClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_whome_switch_network");
        // Opens the system Wi-Fi settings so the user can join another network and then search
        // again.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }


    /**
     * Sets the selection flag on every record. Callers must refresh the adapter afterwards for the
     * checkboxes to change.
     */
    private void setSelectAll(boolean isSelect) {
        for (DownloadInfo record : mRecordArray) {
            record.setSelect(isSelect);
        }
    }

    /**
     * 截屏
     */
    private void screenshotHttp() {
        // Chooses the capture route from the binding. A locally bound PC replies with a file path
        // that is then fetched through the default gateway; a remote PC goes through e_screenshot.
        // With no binding or no network, only a toast is shown.
        if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
            if (AppConfig.instance().isBindLocPC()) {
                CmdUtil.l_screenshot(new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // Expects an object whose result member holds state and, on success,
                            // imgPathName. A missing member throws JSONException, which shows the
                            // failure toast.
                            JSONObject resultJson = new JSONObject(responseInfo.result).getJSONObject("result");
                            String state = resultJson.getString("state");
                            if (state.equals("success")) {
                                String url = resultJson.getString("imgPathName");
                                String[] paths = url.split("\\\\");
                                // A path without a backslash yields one segment and is reported as
                                // invalid through the toast.
                                if (paths.length >= 2) {
                                    String diskName = paths[0] + "\\";
                                    StringBuffer imageUrl = new StringBuffer();
                                    imageUrl.append(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
                                    for (int i = 1; i < paths.length; i++) {
                                        imageUrl.append(File.separator).append(StrUtil.encodeUrl(paths[i]));
                                    }
                                    // The disk must be selected on the host before the image can
                                    // be fetched, so the download starts from switchDisk's success
                                    // callback.
                                    switchDisk(diskName, imageUrl.toString());
                                } else {
                                    UIUtil.toast(getApplicationContext(), url + "有误");
                                }
                            } else if (state.equals("No_Permission")) {
                                // No_Permission opens the authorisation prompt; any other state is
                                // ignored.
                                UIUtil.showNoAuthDialog(WHomeActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            UIUtil.toast(getApplicationContext(), R.string.screenshot_fail);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        UIUtil.toast(getApplicationContext(), R.string.screenshot_fail);
                    }
                });
            } else if (AppConfig.instance().isBindRemotePC()) {
                CmdUtil.e_screenshot(new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        UIUtil.toast(getApplicationContext(), R.string.screenshot_fail);
                    }
                });
            } else {
                UIUtil.toast(getApplicationContext(), R.string.register_bind);
            }
        } else {
            UIUtil.toast(getApplicationContext(), R.string.network_impassability);
        }
    }

    /**
     * Sends the disk switch for diskName, then starts the download of url. The reply is a flat
     * object whose result string is ok or No_Permission. Anything else, including malformed JSON
     * or a failed request, shows the connection toast.
     */
    public void switchDisk(final String diskName, final String url) {
        CmdUtil.l_webdav_switchDisk(diskName, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                UIUtil.toast(getApplicationContext(), R.string.network_impassability);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject resultJson = new JSONObject(responseInfo.result);
                    if (resultJson.getString("result").equals("ok")) {
                        l_dsiplayScreenshotHttp(diskName, url);
                    } else if (resultJson.getString("result").equals("No_Permission")) {
                        UIUtil.showNoAuthDialog(WHomeActivity.this);
                    } else {
                        UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                }
            }
        });
    }

    /**
     * Queues a download into the configured storage folder through the service's download manager.
     * On success it reloads the record list so the new capture appears; failures are only printed.
     * disk is passed through as given and is null on the remote route.
     */
    private void dsiplayScreenshotHttp(String disk, String fileName, String url, RequestParams params) {
        DownloadManager downloadManager = PermanentService.getDownloadManager(this);
        downloadManager.addNewDownload(
                disk,
                url,
                fileName,
                AppConfig.instance().getStorageLocationPath(),
                true, true, true, params,
                new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        initRecord();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * 下载屏幕截图并显示相关信息
     *
     * @param url
     */
    private void l_dsiplayScreenshotHttp(String disk, String url) {
        // Identifies the phone to the host with a PhoneID query parameter when a phone record
        // exists.
        RequestParams params = new RequestParams();
        if (AppConfig.instance().getPhone() != null) {
            params.addQueryStringParameter("PhoneID", AppConfig.instance().getPhone().getPhoneId() + "");
        }
        // The local file name is taken from the URL by FileUtil.getFileName.
        String fileName = FileUtil.getFileName(url);
        dsiplayScreenshotHttp(disk, fileName, url, params);
    }

    /**
     * Builds the remote download request. The url goes into an info query parameter as JSON built
     * by ECmdUtil. The local name is the last path component of url plus the extension: url
     * shots/cap with extName png gives cap.png.
     */
    private void e_dsiplayScreenshotHttp(String url, String extName) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("info", ECmdUtil.getDownFileJson(url).toString());
        String fileName = new File(url + "." + extName).getName();
        // Names that are empty, . or .. are dropped without a download because they cannot name a
        // file in the storage folder. For example, url a/ with an empty extName gives a/., whose
        // last component is a single dot.
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            return;
        }
        // The remote route has no disk to select, so null is passed.
        dsiplayScreenshotHttp(null, fileName, "http://downloads.example:10014/downloadFile", params);
    }

    private void showDialog(View v) {
        if (!isShowDialog) {
            v.startAnimation(mDialogEnter);
            v.setVisibility(View.VISIBLE);
            isShowDialog = true;
        }
    }

    private void dismissDialog(View v) {
        if (isShowDialog) {
            v.startAnimation(mDialogExit);
            v.setVisibility(View.GONE);
            isShowDialog = false;
        }
    }

    /**
     * Counts selected records by scanning the whole list, so an empty list gives 0.
     */
    private int checkSelectNum() {
        int count = 0;
        for (DownloadInfo record : mRecordArray) {
            if (record.isSelect()) {
                count++;
            }
        }
        return count;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mController.dismissShareBoard();
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent();
            } else if (mRecodEdit.isChecked()) {
                mRecodEdit.setChecked(false);
                editClick(mRecodEdit);
            } else {
                exitApp();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    //==================ScreenshotReceiver==========================

    private class ScreenshotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the remote capture's path and extension from the broadcast extras and queues
            // its download. The receiver is registered only between onResume and onPause, so local
            // broadcasts sent while paused are not delivered.
            String url = intent.getStringExtra("broadcast_key1");
            String extName = intent.getStringExtra("broadcast_key2");
            intent.getIntExtra("broadcast_key3", 0);
            e_dsiplayScreenshotHttp(url, extName);
        }
    }

    //================Download Receiver==============================

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the rows from the current records on each download broadcast, which re-reads
            // each record's state and progress. The list itself is not reloaded.
            mRecordAdapter.notifyDataSetChanged();
        }

    }

    //================  Menu Holder===================================

    private class MenuHolder {

        /**
         * Host name label, also written by the scan callback in initBind.
         */
        @ViewInject(R.id.menu_pc_name)
        public TextView menuPCName;

        /**
         * Connected-phone count, hidden whenever the query cannot run or fails.
         */
        public @ViewInject(R.id.menu_conn_num)
        TextView menuConnNum;

        /**
         * Guards queryConnPhone so only one query is in flight at a time. Every path that finishes
         * a query clears it.
         */
        private boolean isQuerying = false;

        @OnClick(R.id.menu_switch_pc)
        public void switchPCClick(View v) {
            MobclickAgent.onEvent(getApplicationContext(), "event_whome_switch_host");
            Intent it = new Intent(getApplicationContext(), SSwitchActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_right, R.anim.no_change);
        }

        @OnClick(R.id.menu_conn_mgr)
        public void connMgrClick(View v) {
            MobclickAgent.onEvent(getApplicationContext(), "event_whome_conn_manager");
            // Connection management, like file transfer, needs a network and a locally bound PC.
            if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
                if (AppConfig.instance().isBindLocPC()) {
                    Intent it = new Intent(getApplicationContext(), JuniorActivity.class);
                    startActivity(it);
                    overridePendingTransition(R.anim.in_right, R.anim.no_change);
                } else {
                    UIUtil.toast(getApplicationContext(), R.string.register_bind_loc);
                }
            } else {
                UIUtil.toast(getApplicationContext(), R.string.network_impassability);
            }
        }

        @OnClick(R.id.menu_set)
        public void setClick(View v) {
            MobclickAgent.onEvent(getApplicationContext(), "event_whome_menu_set");
            Intent it = new Intent(getApplicationContext(), SSetActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_right, R.anim.no_change);
        }

        @OnClick(R.id.menu_feedback)
        public void feedbackClick(View v) {
            MobclickAgent.onEvent(getApplicationContext(), "event_whome_menu_feedback");
            Intent it = new Intent(getApplicationContext(), SFeedbackActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_right, R.anim.no_change);
        }

        @OnClick(R.id.menu_problem)
        public void problemClick(View v) {
            MobclickAgent.onEvent(getApplicationContext(), "event_whome_menu_problem");
            Intent it = new Intent(getApplicationContext(), SProblemActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_right, R.anim.no_change);
        }

        @OnClick(R.id.menu_update_app)
        public void updateAppClick(View v) {
            MobclickAgent.onEvent(getApplicationContext(), "event_whome_update_app");
            UmengUpdateAgent.forceUpdate(getApplicationContext());
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    if (updateStatus == 1) {
                        UIUtil.toast(getApplicationContext(), R.string.client_last_version);
                    }

                }
            });
        }

        @OnClick(R.id.menu_open_wifi_universal)
        public void openWifiUniversal(View v) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(PACKAGE_NAME, ACTIVITY_NAME));
            startActivity(intent);
            overridePendingTransition(R.anim.in_right, R.anim.no_change);
        }



        /**
         * Asks the locally bound host for its device list and shows the list's length as the
         * connected-phone count; a devList of three entries shows 3. Without a network or a local
         * binding the count is hidden, and No_Permission opens the authorisation prompt.
         */
        public void queryConnPhone() {
            if (!isQuerying) {
                isQuerying = true;
                NetworkUtil.getNetworkState();
                if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
                    if (AppConfig.instance().isBindLocPC()) {
                        CmdUtil.l_queryConnPhone(new RequestCallBack<String>() {

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                // On failure the label is hidden and reset to 0 so no stale count
                                // appears when it is shown again.
                                mMenuHolder.menuConnNum.setVisibility(View.GONE);
                                mMenuHolder.menuConnNum.setText("0");
                                isQuerying = false;
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                // The label is made visible before parsing, so after a parse error
                                // or a non-success state the previous count stays on screen.
                                mMenuHolder.menuConnNum.setVisibility(View.VISIBLE);
                                try {
                                    JSONObject resultJson = new JSONObject(responseInfo.result)
                                            .getJSONObject("result");
                                    String state = resultJson.getString("state");
                                    if ("success".equals(state)) {
                                        JSONArray phoneArray = resultJson
                                                .getJSONArray("devList");
                                        if (phoneArray != null) {
                                            mMenuHolder.menuConnNum.setText(phoneArray.length() + "");
                                        }
                                    } else if("No_Permission".equals(state)) {
                                        UIUtil.showNoAuthDialog(WHomeActivity.this);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Cleared after the try block, so a JSON error caught above still
                                // frees the guard for the next query.
                                isQuerying = false;

                            }

                        });
                    } else {
                        mMenuHolder.menuConnNum.setVisibility(View.GONE);
                        isQuerying = false;
                    }
                } else {
                    mMenuHolder.menuConnNum.setVisibility(View.GONE);
                    UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                    isQuerying = false;
                }
            }
        }
    }

    //================= Download Holder=======================

    private class DownloadHolder {
        /**
         * Record that containerClick attaches just before showing the dialog. Either button clears
         * it, so a later dialog never acts on an old record.
         */
        private DownloadInfo record;

        public void setRecord(DownloadInfo _record) {
            this.record = _record;
        }

        /**
         * Removes the unfinished download: deletes any partial file at its save path, drops the
         * record from the manager, then notifies the adapter and recomputes the panels instead of
         * calling initRecord.
         */
        @OnClick(R.id.download_determine)
        public void downloadDetermine(View v) {
            if (record != null) {
                File file = new File(record.getFileSavePath(), record.getFileName());
                if (file.exists()) {
                    file.delete();
                }
                mDownloadManager.removeDownload(record);
                mRecordAdapter.notifyDataSetChanged();
                initVisibility();
            }
            record = null;
            mDownloadDialog.dismiss();
        }

        @OnClick(R.id.download_cancel)
        public void downloadCancel(View v) {
            record = null;
            mDownloadDialog.dismiss();
        }
    }

    //=================HomeListAdapter======================================

    private class RecordAdapter extends BaseAdapter {

        /**
         * Reads mRecordArray directly, so getCount and getItem reflect whatever list initRecord
         * last loaded.
         */
        @Override
        public int getCount() {
            return mRecordArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecordArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id.
            return position;
        }

        //==============ViewType===========================
        public static final int TYPE_MAX_NUM = 2;

        private class ViewType {
            public static final int RECORD_LAST = 0;
            public static final int RECORD_NO_LAST = 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The last row gets its own layout. With 5 records, position 4 gets RECORD_LAST and
            // positions 0 to 3 get RECORD_NO_LAST.
            return position == (mRecordArray.size() - 1) ? ViewType.RECORD_LAST : ViewType.RECORD_NO_LAST;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of ViewType values, since the list recycles views by type and
            // getItemViewType returns only 0 or 1.
            return TYPE_MAX_NUM;
        }

        //==================getView===================================

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated with its type's layout and its holder is injected once.
            // Recycled rows come back with the same type, so the stored holder fits the layout.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (getItemViewType(position)) {
                    case ViewType.RECORD_LAST:
                        convertView = View.inflate(getApplicationContext(), R.layout.whome_record_item_last, null);
                        break;
                    case ViewType.RECORD_NO_LAST:
                        convertView = View.inflate(getApplicationContext(), R.layout.whome_record_item, null);
                        break;
                }
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Holders are reused for different rows, so the position is set again each time; the
            // holder's click handlers index mRecordArray with it.
            holder.setPosition(position);
            DownloadInfo record = mRecordArray.get(position);
            setLogo(holder, record);
            holder.recordName.setText(record.getFileName());
            setRecordContent(holder, record);
            // The size is formatted from the byte length by UnitUtil_B, and the date uses the
            // year-month-day format.
            holder.recordSize.setText(UnitUtil_B.formatUnit(record.getFileLength()));
            holder.recordTime.setText(TimeUtil.YMD_FORMAT.format(record.getDate()));
            return convertView;
        }

        /**
         * In edit mode the file icon gives way to a checkbox showing the record's flag. Otherwise
         * the icon is chosen by file type, and the share button appears only for pictures.
         */
        private void setLogo(ViewHolder holder, DownloadInfo record) {
            if (mRecodEdit.isChecked()) {
                holder.recordLogo.setVisibility(View.GONE);
                holder.recordSelect.setVisibility(View.VISIBLE);
                holder.recordSelect.setChecked(record.isSelect());
            } else {
                holder.recordLogo.setVisibility(View.VISIBLE);
                holder.recordSelect.setVisibility(View.GONE);
                // Share is hidden before the switch so a recycled row that last showed a picture
                // does not keep its share button.
                holder.recordShare.setVisibility(View.GONE);
                switch (FileUtil.checkFileType(record.getFileName())) {
                    case FileUtil.TYPE_ZIP:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_rar);
                        break;
                    case FileUtil.TYPE_DOC:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_word);
                        break;
                    case FileUtil.TYPE_EXCEL:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_excel);
                        break;
                    case FileUtil.TYPE_PICTURE:
                        holder.recordShare.setVisibility(View.VISIBLE);
                        holder.recordLogo.setBackgroundResource(R.drawable.record_picture);
                        break;
                    case FileUtil.TYPE_PPT:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_ppt);
                        break;
                    case FileUtil.TYPE_PDF:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_txt);
                        break;
                    case FileUtil.TYPE_AUDIO:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_audio);
                        break;
                    case FileUtil.TYPE_VIDEO:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_video);
                        break;
                    case FileUtil.TYPE_OTHER:
                        holder.recordLogo.setBackgroundResource(R.drawable.record_other);
                        break;
                }
            }
        }

        private void setRecordContent(ViewHolder holder, DownloadInfo record) {

            // Unfinished downloads show a progress bar and percentage; finished ones show the
            // content area instead.
            if (record.getState() != DownloadManager.STATE_SUCCESS) {
                holder.recordContentContainor.setVisibility(View.GONE);
                holder.recordProgessContainor.setVisibility(View.VISIBLE);

                // Progress over file length, truncated to a whole percent: 512 of 2048 bytes gives
                // 25, and 1023 of 2048 gives 49. A length of 0 or less gives 0, which avoids
                // dividing by zero.
                int progress = record.getFileLength() > 0 ? (int) (((double) record.getProgress() / record.getFileLength()) * 100) : 0;
                holder.recordProgress.setProgress(progress);
                holder.recordProgressDes.setText(progress + "%");
            } else {
                holder.recordContentContainor.setVisibility(View.VISIBLE);
                holder.recordProgessContainor.setVisibility(View.GONE);

                switch (FileUtil.checkFileType(record.getFileName())) {
                    case FileUtil.TYPE_PICTURE:
                        holder.recordContentContainor.setVisibility(View.VISIBLE);
                        String uri = "file://" + record.getFileSavePath()
                                + File.separator + record.getFileName();
                        holder.recordContent.setTag(uri);
                        mBitmapUtil.display(getApplicationContext(), holder.recordContent, uri);
                        break;
                    case FileUtil.TYPE_ZIP:
                    case FileUtil.TYPE_VIDEO:
                    case FileUtil.TYPE_AUDIO:
                    case FileUtil.TYPE_PPT:
                    case FileUtil.TYPE_EXCEL:
                    case FileUtil.TYPE_PDF:
                    case FileUtil.TYPE_DOC:
                    case FileUtil.TYPE_OTHER:
                        // Other finished types hide the preview area.
                        holder.recordContentContainor.setVisibility(View.GONE);
                        break;
                }
            }
        }

        private class ViewHolder {
            @ViewInject(R.id.record_logo)
            public ImageView recordLogo;//FileUtil.checkFileType() 文件类型

            @ViewInject(R.id.record_select)
            public CheckBox recordSelect;//选择

            @ViewInject(R.id.record_name)
            public TextView recordName;//标题

            @ViewInject(R.id.record_size)
            public TextView recordSize;//大小

            @ViewInject(R.id.record_time)
            public TextView recordTime;//时间


            @ViewInject(R.id.record_progress)
            public ProgressBar recordProgress;
            @ViewInject(R.id.record_progress_des)
            public TextView recordProgressDes;
            @ViewInject(R.id.record_content)
            public ImageView recordContent;//内容
            @ViewInject(R.id.record_share)
            public ImageButton recordShare;//分享

            @ViewInject(R.id.record_progress_containor)
            public View recordProgessContainor;//下载进度容器
            @ViewInject(R.id.record_content_containor)
            public View recordContentContainor;//内容容器

            private int position;

            public void setPosition(int _posotion) {
                this.position = _posotion;
            }

            /**
             * Copies the row checkbox into its record, then syncs select-all without calling its
             * handler, so other rows keep their flags. Checking the last unchecked row out of 4
             * ticks select-all and shows 4.
             */
            @OnClick(R.id.record_select)
            public void selectClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "event_whome_edit_select_singl");
                CheckBox selectBox = (CheckBox) v;
                DownloadInfo record = mRecordArray.get(position);
                record.setSelect(selectBox.isChecked());
                int selectNum = checkSelectNum();
                if (selectNum == mRecordArray.size()) {
                    mSelectAll.setChecked(true);
                } else {
                    mSelectAll.setChecked(false);
                }
                mSelectNum.setText(String.format(
                        ResUtil.getString(R.string.select_num_item), selectNum));
            }

            @OnClick({R.id.record_content_containor, R.id.record_progress_containor})
            public void containerClick(View v) {
                // Ignored in edit mode. A finished record opens its file through UIUtil.intent
                // with the MIME type from FileUtil.getDataType; an unfinished one opens the
                // removal dialog with this record attached.
                if (!mRecodEdit.isChecked()) {
                    DownloadInfo record = mRecordArray.get(position);
                    if (record.getState() == DownloadManager.STATE_SUCCESS) {
                        //成功
                        MobclickAgent.onEvent(getApplicationContext(), "event_whome_record_view");
                        String uri = record.getFileSavePath() + File.separator + record.getFileName();
                        UIUtil.intent(WHomeActivity.this, uri, FileUtil.getDataType(record.getFileName()));
                    } else {
                        //其他下载
                        mDownloadHolder.setRecord(record);
                        mDownloadDialog.show();
                    }
                }
            }

            /**
             * Selects the record's stored disk on the host and resumes the download once the host
             * answers ok. No_Permission opens the authorisation prompt, and other results show the
             * connection toast.
             */
            public void davRusume(final DownloadInfo record) {
                CmdUtil.l_webdav_switchDisk(record.getDavDisk(), new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject resultJson = new JSONObject(responseInfo.result);
                            if (resultJson.getString("result").equals("ok")) {
                                //恢复下载
                                mDownloadManager.resumeDownload(record, null);
                            } else if (resultJson.getString("result").equals("No_Permission")) {
                                UIUtil.showNoAuthDialog(WHomeActivity.this);
                            } else {
                                UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @OnClick(R.id.record_share)
            public void shareClick(View v) {
                // Outside edit mode only. Attaches the record's file as the share image and opens
                // the board whose platforms were set in initView.
                if (!mRecodEdit.isChecked()) {
                    MobclickAgent.onEvent(getApplicationContext(), "event_whome_record_share");
                    DownloadInfo record = mRecordArray.get(position);
                    File shareFile = new File(record.getFileSavePath()
                            + File.separator + record.getFileName());

                    // The share handlers are set up on every click, before the content is set and
                    // the board is opened.
                    ShareUtil.initWeiXinShare(WHomeActivity.this);
                    ShareUtil.initQQShare(WHomeActivity.this);
                    ShareUtil.initQZoneShare(WHomeActivity.this);
                    ShareUtil.setShareContent(mController, WHomeActivity.this,
                            new UMImage(getApplicationContext(), shareFile));
                    //打开分享...
                    mController.openShare(WHomeActivity.this, false);
                }
            }
        }
    }

    /**
     * 菜单项实体
     */
    public class MenuEntity {
        /**
         * Value holder for one menu item: a logo resource, a display name and an operation
         * resource, stored exactly as passed to the constructor.
         */
        public int menuLogo;
        public String menuName;
        public int menuOper;

        public MenuEntity(int logoRes, String name, int operRes) {
            menuLogo = logoRes;
            menuName = name;
            menuOper = operRes;
        }
    }

}
