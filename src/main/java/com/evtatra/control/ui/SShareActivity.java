/*
 * Opens the Umeng social share panel. The service is a static field, fetched once under the
 * descriptor com.umeng.share and shared by every instance. initView sets the same eight platforms,
 * in the same order, on its config each time the screen is created. The platform button opens the
 * panel, while the cancel button, the return button and the back key close the screen with the
 * slide-out animation.
 */
package com.evtatra.control.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.evtatra.control.R;

@ContentView(R.layout.sshare)
public class SShareActivity extends BaseActivity {
	/**
	 * Static, so the config set here stays on the service after this screen closes and the next
	 * instance reuses it.
	 */
	private static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	@ViewInject(R.id.header_title)
	private TextView mHeadTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		initView();
	}
	
	private void initView() {
		mHeadTitle.setText(R.string.share);
		
		mController.getConfig().setPlatforms(
				SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.QQ,
				SHARE_MEDIA.QZONE,
				SHARE_MEDIA.TENCENT,
				SHARE_MEDIA.SINA,
				SHARE_MEDIA.RENREN,
				SHARE_MEDIA.DOUBAN);
		// The order matches the platform list, so WEIXIN comes first and DOUBAN last in the panel.
		mController.getConfig().setPlatformOrder(
				SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.QQ,
				SHARE_MEDIA.QZONE,
				SHARE_MEDIA.TENCENT,
				SHARE_MEDIA.SINA,
				SHARE_MEDIA.RENREN,
				SHARE_MEDIA.DOUBAN);
		
	}
	
	@OnClick(R.id.header_return)
	public void returnClick(View v) {
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.out_right);
	}
	
	@OnClick(R.id.share_platform)
	public void sharePlatformClick(View v) {
		mController.openShare(this, false);
	}
	
	@OnClick(R.id.share_cancel)
	public void cancelShareClick(View v) {
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.out_right);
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
