package com.evtatra.control.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.DownloadInfo;
import com.evtatra.control.service.DownloadManager;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.utils.BitmapUtil;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.ECmdUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UIUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Display web remote control screenshot content.
 */
@ContentView(R.layout.cscreenshot)
public class CScreenshotActivity extends BaseActivity {
    @ViewInject(R.id.header_title) private TextView mTitle;//Page title.
    @ViewInject(R.id.header_save) private View mSave;//Save screenshot picture.
    @ViewInject(R.id.cscreenshot_picture) private ImageView mPicture;//Show screenshot picture.
    @ViewInject(R.id.header_refresh) private View mRefresh;//Refresh screenshot.
    @ViewInject(R.id.progress) private ProgressBar mProgressBar;//Loading screenshot picture progress.

    private ScreenshotReceiver mReceiver;//Screenshot broadcast receiver.
    private String mFileName;//Picture name after screenshot.
    private PhotoViewAttacher mAttacher;//Picture scaling rotation control.
    private DownloadInfo mNewRecord;//New download record.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mTitle.setText(R.string.grab_pc_screen);
        mSave.setEnabled(false);

        mAttacher = new PhotoViewAttacher(mPicture);
        mReceiver = new ScreenshotReceiver();

        screenshotHttp();
    }

    @OnClick(R.id.header_back)
    private void returnClick(View view){
        finish();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    @OnClick(R.id.header_save)
    private void saveClick(View view){
        MobclickAgent.onEvent(getApplicationContext(), "event_cscreenshot_save");

        //To the screenshot has been saved to the local history tasks page.
        if(mFileName != null){
            UIUtil.toast(getApplicationContext(),
                    ResUtil.getString(R.string.please_view_the_history_page));
        }
    }

    @OnClick(R.id.header_refresh)
    private void refreshClick(View view){
        MobclickAgent.onEvent(getApplicationContext(), "event_cscreenshot_refresh");
        screenshotHttp();
    }

    /**
     * Switch to the partition which stored picture.
     * @param disk Disk symbol which stored picture.
     * @param url Remote URL which store pictures.
     */
    public void switchDisk(final String disk, final String url){
        CmdUtil.l_webdav_switchDisk(disk, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String arg1) {
                UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                // A failed disk switch ends the chain, so the buttons are enabled again here.
                mSave.setEnabled(true);
                mRefresh.setEnabled(true);
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                try {
                    JSONObject json = new JSONObject(info.result);
                    // Only a "result" of "ok" goes on to the download. Any other value shows the
                    // network toast. Unless the download follows, the buttons are enabled again.
                    if (json.getString("result").equals("ok")) {
                        l_dsiplayScreenshotHttp(disk, url);
                        return;
                    }else{
                        UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSave.setEnabled(true);
                mRefresh.setEnabled(true);
            }
        });
    }

    /**
     * Add LAN control screenshot task, or remote networking control screenshot task.
     */
    private void screenshotHttp(){
        // A network state of 0 means no connection, so nothing is sent.
        if(NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT){
            if(AppConfig.instance().isBindLocPC()){
                // Save and refresh stay disabled until the download or one of the request
                // callbacks enables them again. This stops a second screenshot being asked for
                // while one is still running.
                mSave.setEnabled(false);
                mRefresh.setEnabled(false);
                //LAN control.
                CmdUtil.l_screenshot(new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        try {
                            JSONObject jsonObject = new JSONObject(info.result);
                            JSONObject resultObj = jsonObject.getJSONObject("result");
                            // A "No_Permission" state opens the authorisation dialog. Any other
                            // state is silently ignored. Unless switchDisk follows, the buttons
                            // are enabled again.
                            if (resultObj.getString("state").equals("success")) {
                                //Split the remote picture path into its disk and the URL of the rest.
                                String imgPath = resultObj.getString("imgPathName");
                                // The path uses backslash separators, so the regex needs an
                                // escaped backslash. For example, "D:\shots\a.png" splits into
                                // ["D:", "shots", "a.png"].
                                String[] pathParts = imgPath.split("\\\\");
                                // At least a disk part and one name are needed. A path with no
                                // backslash, or an empty one, goes to the toast instead.
                                if(pathParts.length >= 2){
                                    // The split drops the separator, so it is added back: "D:"
                                    // becomes "D:\", the form passed to switchDisk.
                                    String disk = pathParts[0] + "\\";
                                    StringBuffer downloadUrl = new StringBuffer();
                                    // The picture is fetched from port 999 on the default gateway,
                                    // not from a stored host.
                                    downloadUrl.append(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
                                    for(int i=1;i<pathParts.length;i++){
                                        downloadUrl.append(File.separator).append(StrUtil.encodeUrl(pathParts[i]));
                                    }

                                    // The remote side must be on the right disk before the
                                    // download starts, so the download only begins from
                                    // switchDisk's success callback.
                                    switchDisk(disk, downloadUrl.toString());
                                    return;
                                }else{
                                    UIUtil.toast(getApplicationContext(), imgPath+"有误");
                                }
                            }else if(resultObj.getString("state").equals("No_Permission")){
                                UIUtil.showNoAuthDialog(CScreenshotActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mSave.setEnabled(true);
                        mRefresh.setEnabled(true);
                    }

                    @Override
                    public void onFailure(HttpException e, String arg1) {
                        // The buttons are enabled again here because no download will follow to do
                        // it.
                        UIUtil.toast(getApplicationContext(), R.string.screenshot_fail);
                        mSave.setEnabled(true);
                        mRefresh.setEnabled(true);
                    }
                });

            }else if(AppConfig.instance().isBindRemotePC()){
                // In network control the picture does not come back in this response. It arrives
                // later through the "broadcast.screenshot" broadcast, which ScreenshotReceiver
                // handles.
                mSave.setEnabled(false);
                mRefresh.setEnabled(false);
                //Network control.
                CmdUtil.e_screenshot(new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                    }

                    @Override
                    public void onFailure(HttpException e, String arg1) {
                        UIUtil.toast(getApplicationContext(), R.string.screenshot_fail);
                        mSave.setEnabled(true);
                        mRefresh.setEnabled(true);
                    }
                });
            }
        }else{
            UIUtil.toast(CScreenshotActivity.this, R.string.network_impassability);
        }
    }

    /**
     * Add screenshot displays task.
     * @param disk Disk symbol which stored the remote picture, or null.
     * @param fileName Saves the remote name of the file.
     * @param url Remote screenshot picture URL.
     * @param params Remote screenshot picture of download Http parameters.
     */
    private void dsiplayScreenshotHttp(String disk, String fileName, String url, RequestParams params){
        // This is recorded before the download starts, so saveClick treats a screenshot as saved
        // as soon as one has been requested.
        mFileName = fileName;

        DownloadManager downLoadManger = PermanentService.getDownloadManager(CScreenshotActivity.this);
        // The file goes to the configured storage location, so the saved picture also shows up in
        // the history tasks page.
        mNewRecord = downLoadManger.addNewDownload(disk, url, mFileName,
                AppConfig.instance().getStorageLocationPath(), false, false,false, params,
                new RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        mProgressBar.setProgress(0);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mPicture.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        // Current over total, times 100. For example, 512 of 2048 bytes gives 25.
                        double percent = (((double) current) / ((double) total)) * 100d;
                        mProgressBar.setProgress((int) percent);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        mSave.setEnabled(true);
                        mRefresh.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);
                        mPicture.setVisibility(View.VISIBLE);

                        //Display screenshot pictures.
                        String imageUrl = "file://"+
                                mNewRecord.getFileSavePath() + File.separator + mNewRecord.getFileName();
                        BitmapUtil.getImageLoader().displayImage(imageUrl,
                                mPicture, BitmapUtil.getOptions());
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        mSave.setEnabled(true);
                        mRefresh.setEnabled(true);
                    }
                });
    }

    /**
     * LAN control begin to download screenshot.
     * @param disk Disk symbol which stored the remote picture.
     * @param url To download and save the URL of the file.
     */
    private void l_dsiplayScreenshotHttp(String disk, String url){
        RequestParams httpParams = new RequestParams();
        // PhoneID is added only when a phone is configured. Without it the request has no query
        // parameters.
        if(AppConfig.instance().getPhone() != null){
            httpParams.addQueryStringParameter("PhoneID",
                    AppConfig.instance().getPhone().getPhoneId()+"");
        }

        // The local file name is the last part of the remote URL.
        dsiplayScreenshotHttp(disk, FileUtil.getFileName(url), url, httpParams);
    }

    /**
     * Network control begin to download screenshot.
     * @param fileName The name stored in the root directory of local file.
     * @param fileSuffix File name suffix of the file, such as jpg png bmp
     */
    private void e_dsiplayScreenshotHttp(String fileName, String fileSuffix){
        RequestParams httpParams = new RequestParams();
        httpParams.addQueryStringParameter("info", ECmdUtil.getDownFileJson(fileName).toString());
        // The name and suffix come from the broadcast extras. For example, "shot" and "png" make
        // "shot.png".
        String saveFileName = fileName + "."+fileSuffix;
        // The name is used as a file name inside the storage folder, so anything that could point
        // outside that folder is dropped before downloading.
        if(!isPlainFileName(saveFileName)){
            return;
        }

        // There is no disk in network control, so null is passed.
        dsiplayScreenshotHttp(null, saveFileName, "http://downloads.example:10014/downloadFile", httpParams);
    }

    /**
     * Whether the name is a single file name without any directory part.
     * @param name File name.
     * @return true if the name stays in the folder it is saved to.
     */
    private static boolean isPlainFileName(String name){
        // The name is rejected if it has either kind of separator, or if it is exactly "." or
        // "..".
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    @Override
    public void onResume() {
        super.onResume();

        //Register screenshot broadcast receiver.
        IntentFilter filter  = new IntentFilter();
        filter.addAction("broadcast.screenshot");
        // The receiver is only registered while the page is in the foreground. It is paired with
        // unregisterReceiver in onPause, so each register has exactly one unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Screenshot receive broadcast receiver.
     */
    private class ScreenshotReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // These extras hold the file name and suffix of the screenshot taken in network
            // control.
            String fileName = intent.getStringExtra("broadcast_key1");
            String fileSuffix = intent.getStringExtra("broadcast_key2");
            e_dsiplayScreenshotHttp(fileName, fileSuffix);
        }
    }
}
