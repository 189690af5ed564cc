/*
 * Lists hosts found by a search and lets the user open one. safeScanHost registers the phone first
 * if needed and reruns itself when registration completes, then starts the push service and asks
 * SearchUtil to scan. The callback's lists go to updateUI, which picks the visible panel, may set
 * the current host and rebuilds mHostArray as String section headers, each followed by sorted Host
 * entries. Clicking an authorized host that is on line makes it current and opens WHomeActivity;
 * clicking an unauthorized host opens ApplyActivity. Back and an upward fling both close the
 * screen with the same animation.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.adapter.HostAdapter;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.SearchUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(R.layout.home)
public class HomeActivity extends BaseActivity {
	
	@ViewInject(R.id.home_container)
	private 			View mHomContainer;				//容器
	@ViewInject(R.id.home_no_associated)
	private 			ImageView mNoAssociated;		//关联提示
	@ViewInject(R.id.home_wifi)
	private 			Button mSwitchWiFi;				//切换wifi
	@ViewInject(R.id.home_list)
	private	 			ListView mHostList;				//主机列表
	/**
	 * Created on first run only, when the Wi-Fi hint is shown, and dismissed in onDestroy.
	 */
	private 			PopupWindow mPopupWindow;
	private 			HostAdapter mHostAdapetr;
	
	/**
	 * Posts the delayed hint tasks and is shared with HostAdapter; onDestroy clears all of its
	 * pending callbacks.
	 */
	private 			Handler mHandler = new Handler();
	
	/**
	 * Mixed list: String entries are section headers and Host entries are rows, which is why
	 * onHostItemClick checks the class.
	 */
	private 			List<Object> mHostArray;		//主机数据列表
	private 			GestureDetector mGestureDetector;
	
	private 			SearchUtil mSearchUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initView();
	}
	
	private void initView() {
		mSearchUtil = new SearchUtil();
		mGestureDetector = new GestureDetector(this, new MyOnGestureListener());
		mHostArray = new ArrayList<Object>();
		mHostAdapetr = new HostAdapter(this, mHostArray, mHandler);
		// Single mode lets only one row be swiped open at a time.
		mHostAdapetr.setMode(SwipeItemMangerImpl.Mode.Single);
		mHostList.setAdapter(mHostAdapetr);
		// On first run the hint appears one second after startup, below the Wi-Fi button with a
		// -30 offset passed through dip2px, and is dismissed three seconds after that.
		if (AppConfig.instance().isFristApp()) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mPopupWindow == null)
						mPopupWindow = UIUtil.createPopupWindow(HomeActivity.this, ResUtil.getString(R.string.prompt_wifi_prompt));
					// The dismiss is queued on the same handler as the show, so onDestroy cancels
					// both.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mPopupWindow.dismiss();
						}
					}, 3000);
					mPopupWindow.showAsDropDown(mSwitchWiFi,  0, ResUtil.dip2px(-30));
				}
			}, 1000);
		}
		safeScanHost();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The first-run hint is not shown on, nor left over, a closed screen.
		mHandler.removeCallbacksAndMessages(null);
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}
	
	@OnClick(R.id.home_wifi)
	public void switchWiFiClick(View v) {
		MobclickAgent.onEvent(this, "event_home_switch_wifi");
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		overridePendingTransition(R.anim.in_left, R.anim.out_right);
	}
	
	@OnClick(R.id.home_search)
	public void searchClick(View v) {
		MobclickAgent.onEvent(this, "event_home_search");
		safeScanHost();
	}
	
	@OnItemClick(R.id.home_list)
	public void onHostItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			Object obj = mHostArray.get(position);
			// The class is compared exactly, so header Strings and any Host subclass are ignored.
			if (obj.getClass() == Host.class) {
				Host host = (Host)obj;
				if (host.isAuth()) {
					
						// Only hosts on line can be opened; local versus remote changes only the
						// analytics event.
						if (host.isLineHost()) {
							if (host.isLocalNetwork()) {
								MobclickAgent.onEvent(this, "event_home_switch_loc_host");
							} else {
								MobclickAgent.onEvent(this, "event_home_switch_remote_host");
							}
							AppConfig.instance().getPhone().setCurHost(host);
							Intent it = new Intent(this, WHomeActivity.class);
							startActivity(it);
							overridePendingTransition(R.anim.in_right, R.anim.out_left);
							finish();
						} else {
							MobclickAgent.onEvent(this, "event_home_switch_noline_host");
							UIUtil.toast(this, R.string.host_no_line);
						}
				} else {
					// An unauthorized host goes to ApplyActivity as an extra, and this list stays
					// open underneath.
					Intent it = new Intent(this, ApplyActivity.class);
					it.putExtra("host", host);
					startActivity(it);
					overridePendingTransition(R.anim.in_right, R.anim.out_left);
				}
			}
	}
	
	@OnClick(R.id.home_container)
	private void homeContainerClick(View v) {
		// Closes every swiped-open row; getOpenLayouts may return null or an empty list.
		List<SwipeLayout> swipeLayoutList = mHostAdapetr.getOpenLayouts();
		if (swipeLayoutList != null && swipeLayoutList.size() > 0) {
			for (SwipeLayout s : swipeLayoutList) {
				s.close();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			List<SwipeLayout> swipeLayoutList = mHostAdapetr.getOpenLayouts();
			if (swipeLayoutList != null && swipeLayoutList.size() > 0) {
				for (SwipeLayout s : swipeLayoutList) {
					s.close();
				}
			}
			finish();
			overridePendingTransition(R.anim.in_bottom, R.anim.out_top);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	/**
	 * While the phone is unregistered, each call starts registration and runs again from its
	 * callback, so the scan begins only once isRegisterPhone is true.
	 */
	public void safeScanHost() {
		if (!AppConfig.instance().isRegisterPhone()) {
			SearchUtil.registerPhone(this, new Runnable() {
				
				@Override
				public void run() {
					safeScanHost();
				}
			});
		} else {
			PermanentService.startPushService(this);
			scanHostHttp();
		}
	}
	
	public void scanHostHttp () {
		mSearchUtil.scanHostHttp(this, new SearchUtil.SearchCallBack(){

			@Override
			public void searchComplete(int state, List<Host> locAuthList,
					List<Host> locList, List<Host> remoteAuthList) {
				updateUI(state, locAuthList, locList, remoteAuthList);
			}
			
		});
	}
	
	private void showNoAssociated() {
		mHomContainer.setVisibility(View.GONE);
		mNoAssociated.setVisibility(View.VISIBLE);
	}
	
	private void showAuthSafe() {
		mHomContainer.setVisibility(View.VISIBLE);
		mNoAssociated.setVisibility(View.GONE);
	}
	
	/**
	 * Picks the panel first: state 17 with no local hosts shows the no-association image, any
	 * local host shows the list, and in other cases the panel is left as it is.
	 */
	private synchronized void updateUI(int state, List<Host> locAuthHosts, List<Host> searchLocHosts, List<Host> searchRemoteHosts) {
		if (state == 17 && (locAuthHosts == null || locAuthHosts.size() == 0) && (searchLocHosts == null || searchLocHosts.size() == 0)) {
			showNoAssociated();
		} else if ((locAuthHosts != null && locAuthHosts.size() != 0) || (searchLocHosts != null && searchLocHosts.size() != 0)) {
			showAuthSafe();
		}
		// AuthUtil reads the three raw lists, and locUnauthHosts is computed before locAuthHosts
		// loses the current host below.
		AuthUtil.initAuth_Network_Line_Host(locAuthHosts, searchRemoteHosts, searchLocHosts);
		List<Host> locUnauthHosts = AuthUtil.getLocUnauthHost(locAuthHosts, searchLocHosts);
		mHostArray.clear();
		// With no bound PC, the default among the authorized local hosts becomes current.
		if (!AppConfig.instance().isBindPC() && !StrUtil.isEmpty(locAuthHosts)) {
			Host curHost = AuthUtil.getDefaultHost(locAuthHosts);
			if (curHost != null) {
				AppConfig.instance().getPhone().setCurHost(curHost);
			}
		}
		// With a bound PC, the current host is looked up among the authorized hosts, listed under
		// its own header and removed from locAuthHosts so it is not listed twice. Example: A, B
		// and C with B current give the current header, B, the authorized header, then A and C in
		// sort order.
		if (AppConfig.instance().isBindPC() && !StrUtil.isEmpty(locAuthHosts)) {
			mHostArray.add(ResUtil.getString(R.string.current_host));
			Host host = AuthUtil.getLocAuthHost(locAuthHosts, AppConfig.instance().getPhone().getCurHost());
			AppConfig.instance().getPhone().setCurHost(host);
			mHostArray.add(host);
			if (locAuthHosts.contains(host))
				locAuthHosts.remove(host);
		}
		if (!StrUtil.isEmpty(locAuthHosts)) {
			mHostArray.add(ResUtil.getString(R.string.auth_pc));
			Collections.sort(locAuthHosts);
			mHostArray.addAll(locAuthHosts);
		}
		if (!StrUtil.isEmpty(locUnauthHosts)) {
			mHostArray.add(ResUtil.getString(R.string.unauth_pc));
			Collections.sort(locUnauthHosts);
			mHostArray.addAll(locUnauthHosts);
		}
		mHostAdapetr.notifyDataSetChanged();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, so a fling is seen even
		// when it starts over the list.
		mGestureDetector.onTouchEvent(ev)	;
		return super.dispatchTouchEvent(ev);
	}
	
	private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// An upward fling whose vertical speed exceeds its horizontal speed closes the screen:
			// velocityX 200 with velocityY -900 closes it, while velocityY -150 does not.
			if (velocityY < 0 && Math.abs(velocityY) > Math.abs(velocityX)) {
				finish();
				overridePendingTransition(R.anim.in_bottom, R.anim.out_top);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
