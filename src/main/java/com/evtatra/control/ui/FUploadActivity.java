/*
 * Lets the user pick local pictures, audio, video or files across four pager pages and upload the
 * picked ones to the bound PC. The activity owns mUploadArray, a public set it reads when
 * uploading and empties on every page change. uploadFileClick sends each selected non-folder entry
 * in that set to the upload manager, aiming at the folder held in mUploadLocationNetworkFile,
 * which FUploadSelectActivity can replace through onActivityResult. onPageSelected is the reset
 * point: it clears all selections, hides the dialog and refreshes the page, and it is also called
 * after uploading and on back. The radio group and the pager are kept in step in both directions.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.adapter.FragmentAdapter;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.service.UploadManager;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;
import com.evtatra.control.viewpagerindicator.UnderlinePageIndicator;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.fupload)
public class FUploadActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {

    @ViewInject(R.id.header_title)
    private TextView mTitle;

    @ViewInject(R.id.fupload_group)
    private RadioGroup mRadioGroup;

    @ViewInject(R.id.fupload_indicator)
    private UnderlinePageIndicator mIndicator;

    @ViewInject(R.id.fupload_pager)
    private ViewPager mViewPager;

    @ViewInject(R.id.fupload_uploading)
    private SmoothProgressBar mUploading;

    @ViewInject(R.id.fupload_location)
    private TextView mUploadLocation;

    /**
     * Left public, unlike the other views, so code outside this class can reach the upload button.
     */
    @ViewInject(R.id.fupload_file)
    public Button mUploadFile;

    @ViewInject(R.id.fupload_dialog)
    private View mDialog;

    private Animation mDialogEnter;

    private Animation mDialogExit;

    private List<Fragment> mUploadFragments;

    private FragmentAdapter mUploadAdapter;

    /**
     * Index of the page last passed to onPageSelected. It starts at 0 and selects the fragment
     * that receives back presses.
     */
    private int mCurrentIndex;

    /**
     * Mirrors the visibility of mDialog, so that showDialog and dismissDialog do not replay their
     * animations.
     */
    private boolean isShowDialog = false;

    /**
     * Entries considered for upload. Only those whose select flag is set are sent.
     */
    public Set<NetworkFile> mUploadArray = new HashSet<NetworkFile>();

    /**
     * Set during construction, before onCreate, so the default target is the fixed prefix folder
     * with file name "D:" until the user picks another one.
     */
    private NetworkFile mUploadLocationNetworkFile = getDNetworkFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are the fragments initView makes, so none is restored after a rotation or a
        // restore: the picture pages can only be built with their parent and folder.
        super.onCreate(null);
        // Views must be injected before initView uses them.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mTitle.setText(R.string.upload_file);

        mDialogEnter = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
        mDialogExit = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);

        mUploadFragments = new ArrayList<Fragment>();
        // Page order here fixes the indexes used by onCheckedChanged and by the casts in
        // onPageSelected: picture 0, audio 1, video 2, file 3.
        mUploadFragments.add(new ImageMainFragment());
        mUploadFragments.add(new AudioFragment());
        mUploadFragments.add(new VideoFragment());
        mUploadFragments.add(new FileFragment());
        mUploadAdapter = new FragmentAdapter(getSupportFragmentManager(),
                mUploadFragments);
        mViewPager.setAdapter(mUploadAdapter);
        // The limit equals the page count (4), which keeps every page alive while the user swipes
        // between them.
        mViewPager.setOffscreenPageLimit(mUploadFragments.size());
        mIndicator.setViewPager(mViewPager);
        mIndicator.setFades(false);
        // The listener is registered on the indicator, not the pager, and the indicator passes
        // page changes on to onPageSelected.
        mIndicator.setOnPageChangeListener(this);

    }

    private NetworkFile getDNetworkFile() {
        NetworkFile d = new NetworkFile();
        d.setFilePath("\u6211\u7684\u7535\u8111");
        d.setFileName("D:");
        return d;
    }

    @OnClick(R.id.frame_header_return)
    private void returnClick(View view) {
        finish();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    @OnRadioGroupCheckedChange(R.id.fupload_group)
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each radio button maps to its page index. Setting the page then runs onPageSelected,
        // which calls check again on the same button.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.fupload_picture:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.fupload_audio:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.fupload_video:
                mViewPager.setCurrentItem(2);
                break;
            case R.id.fupload_file1:
                mViewPager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.fupload_ll_location)
    private void uploadLocationClick(View view) {
        MobclickAgent.onEvent(getApplicationContext(),
                "event_fuploadimage_update_loc");
        Intent intent = new Intent(FUploadActivity.this,
                FUploadSelectActivity.class);
        // Request code 0 is not checked when the result comes back; onActivityResult acts on
        // result code 200 alone.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    @OnClick(R.id.fupload_file)
    private void uploadFileClick(View view) {
        MobclickAgent.onEvent(getApplicationContext(),
                "event_fuploadimage_update_image");
        if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
            if (AppConfig.instance().isBindLocPC()) {
                final UploadManager uploadManager = PermanentService
                        .getUploadManager(getApplicationContext());
                for (NetworkFile networkFile : mUploadArray) {
                    // Folders are never uploaded, even when selected.
                    if (networkFile.getType() != FileUtil.TYPE_FOLDER) {
                        if (networkFile.isSelect()) {
                            // With the default target, the path is prefix/D:/. Since it starts
                            // with the prefix, replaceFirst strips prefix/ and leaves "D:/". This
                            // relies on File.separator being "/", as it is on Android.
                            String uploadPath = mUploadLocationNetworkFile.getFilePath() + File.separator
                                    + mUploadLocationNetworkFile.getFileName() + File.separator;
                            if (uploadPath.substring(0, "\u6211\u7684\u7535\u8111".length()).equals(
                                    "\u6211\u7684\u7535\u8111")) {
                                uploadPath = uploadPath.replaceFirst("\u6211\u7684\u7535\u8111/", "");
                            }

                            String fileName = FileUtil
                                    .getFileName(networkFile.getUrl());
                            // Uploads go to port 999 on the default gateway, with the file name
                            // taken from the entry's URL and the local path from getFilePath.
                            uploadManager.addNewUpload(String.format(
                                    "http://%1$s:999/upload",
                                    NetworkUtil.getDefaultGateway()), fileName,
                                    networkFile.getFilePath(),
                                    uploadPath, true, new RequestCallBack<String>() {
                                        @Override
                                        public void onSuccess(ResponseInfo<String> responseInfo) {
                                            try {
                                                JSONObject resultJson = new JSONObject(responseInfo.result);
                                                if (resultJson.getString("result").equals("ok")) {
                                                    UIUtil.toast(getApplicationContext(),
                                                            ResUtil.getString(
                                                                    R.string.upload_success));
                                                } else if (resultJson.getString("result")
                                                        .equals("No_Permission")) {
                                                    UIUtil.showNoAuthDialog(FUploadActivity.this);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The progress bar tracks whether the manager still
                                            // has uploads running, so it stays visible until the
                                            // last callback comes in.
                                            mUploading.setVisibility(uploadManager
                                                    .isUploading() ? View.VISIBLE : View.GONE);
                                        }

                                        @Override
                                        public void onFailure(HttpException error, String msg) {
                                            error.printStackTrace();
                                            mUploading.setVisibility(uploadManager
                                                    .isUploading() ? View.VISIBLE : View.GONE);
                                            UIUtil.toast(getApplicationContext(),
                                                    ResUtil.getString(R.string.upload_fail));
                                        }
                                    });
                            // The entry is deselected as soon as it is queued, before its result
                            // is known.
                            networkFile.setSelect(false);
                            mUploading.setVisibility(uploadManager.isUploading() ? View.VISIBLE
                                    : View.GONE);
                        }
                    }
                }
                // Resets selections and refreshes the current page after the uploads have been
                // queued.
                onPageSelected(mCurrentIndex);
            } else {
                UIUtil.toast(this, R.string.register_bind_loc);
            }
        } else {
            UIUtil.toast(this, R.string.network_impassability);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is first offered to the file or picture page, which may use it for its own
            // navigation and report it as consumed.
            Fragment currentFragment = mUploadAdapter.getItem(mCurrentIndex);
            if (currentFragment.getClass() == FileFragment.class) {
                if (((FileFragment) currentFragment).onBackPressed()) {
                    return true;
                }
            }
            if (currentFragment.getClass() == ImageMainFragment.class) {
                if (((ImageMainFragment) currentFragment).onBackPressed()) {
                    return true;
                }
            }
            // Back with a pending selection or an open dialog only clears them. A later back press
            // leaves the activity.
            if (mUploadArray.size() > 0 || isShowDialog) {
                onPageSelected(mCurrentIndex);
                return true;
            }
            finish();
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 200 updates the target; a cancelled picker leaves the previous location
        // in place.
        if (200 == resultCode) {
            MobclickAgent.onEvent(getApplicationContext(),
                    "event_fupload_loc_exe");
            NetworkFile networkFile = data.getParcelableExtra("NetworkFile");
            // The nickname is shown when there is one, and the file name otherwise.
            mUploadLocation.setText(networkFile.getNickName() != null ? networkFile
                    .getNickName() : networkFile.getFileName());
            mUploadLocationNetworkFile = networkFile;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showDialog() {
        if (!isShowDialog) {
            mDialog.startAnimation(mDialogEnter);
            mDialog.setVisibility(View.VISIBLE);
            isShowDialog = true;
        }
    }

    public void dismissDialog() {
        if (isShowDialog) {
            mDialog.startAnimation(mDialogExit);
            mDialog.setVisibility(View.GONE);
            isShowDialog = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Flags are cleared before the set is emptied, so entries that pages may still hold show
        // as unselected after the refresh.
        for (NetworkFile networkFile : mUploadArray) {
            networkFile.setSelect(false);
        }
        mUploadArray.clear();
        dismissDialog();
        mCurrentIndex = index;
        // Each case casts the page to the type added at that index in initView; changing the page
        // order without changing these casts would throw ClassCastException.
        switch (index) {
            case 0:
                MobclickAgent.onEvent(getApplicationContext(),
                        "event_fupload_image");
                ((ImageMainFragment) mUploadAdapter.getItem(index)).updateUI();
                mRadioGroup.check(R.id.fupload_picture);
                break;
            case 1:
                MobclickAgent.onEvent(getApplicationContext(),
                        "event_fupload_audio");
                ((AudioFragment) mUploadAdapter.getItem(index)).updateUI();
                mRadioGroup.check(R.id.fupload_audio);
                break;
            case 2:
                MobclickAgent.onEvent(getApplicationContext(),
                        "event_fupload_video");
                ((VideoFragment) mUploadAdapter.getItem(index)).updateUI();
                mRadioGroup.check(R.id.fupload_video);
                break;
            case 3:
                MobclickAgent.onEvent(getApplicationContext(),
                        "event_fupload_file");
                ((FileFragment) mUploadAdapter.getItem(index)).updateUI();
                mRadioGroup.check(R.id.fupload_file1);
                break;
            default:
                break;
        }
    }

}
