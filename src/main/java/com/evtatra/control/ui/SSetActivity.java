/*
 * Shows the storage path held by AppConfig and lets the user pick another. The app set row opens
 * SStoLocActivity for a result. A returned folder is turned into one path, shown on screen, and
 * stored back into AppConfig. The back key and the return button close the screen with the
 * slide-out animation.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.NetworkFile;

import java.io.File;

@ContentView(R.layout.set)
public class SSetActivity extends BaseActivity {
	@ViewInject(R.id.header_title)
	private TextView mHeadText;
	@ViewInject(R.id.save_file_location)
	private TextView mSaveFileLocation;
	
	/**
	 * Copy of the path on screen, kept equal to what was last read from or written to AppConfig.
	 */
	private String mSaveFileLocationPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		initView();
	}
	
	private void initView() {
		mHeadText.setText(R.string.set);
		mSaveFileLocationPath = AppConfig.instance().getStorageLocationPath();
		mSaveFileLocation.setText(mSaveFileLocationPath);
		
	}
	
	@OnClick(R.id.header_return)
	public void returnClick(View v) {
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.out_right);
	}
	
	@OnClick(R.id.set_app_set)
	public void appSetClick(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "event_sset_app_set");
		Intent selectStorage = new Intent(this, SStoLocActivity.class);
		// Request code 0 is not checked on return; only the result code decides what happens.
		startActivityForResult(selectStorage, 0);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 200: SStoLocActivity 返回了选中的目录
		if (200 == resultCode) {
			// Reached only with code 200, and the picker always attaches this extra with that
			// code. The folder path and name are joined, so path /mnt/sdcard and name Music give
			// /mnt/sdcard/Music. Any other code, such as closing the picker without confirming,
			// leaves the path as it was.
			NetworkFile networkFile = data.getParcelableExtra("NetworkFile");
			mSaveFileLocationPath = networkFile.getFilePath() + File.separator + networkFile.getFileName();
			mSaveFileLocation.setText(mSaveFileLocationPath);
			AppConfig.instance().setStorageLocationPath(mSaveFileLocationPath);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.no_change, R.anim.out_right);
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
