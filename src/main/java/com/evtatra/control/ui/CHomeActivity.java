/*
 * Presents a grid of four PC-control actions and routes each tap, after a network check, to the
 * matching screen or command. initView fills mImageArray in a fixed order and ImageAdaper renders
 * that list, so the grid positions 0 to 3 handled in onItemClick depend on that order. Shutdown
 * and screenshot open other activities when a PC is bound. The game-update tile sends an update
 * command for a fixed game name through checkGameUpdate. checkGameUpdate picks the local or remote
 * command from AppConfig and turns the reply's JSON "result" field into a toast or a no-permission
 * dialog. noAdvertising follows the same pattern for a separate local command.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.chome)
public class CHomeActivity extends BaseActivity {
	private List<ControlEntity> mImageArray;
	private ImageAdaper mImageAdapter;
	
	@ViewInject(R.id.header_title) private TextView mTitle;
	@ViewInject(R.id.chome_grid) private GridView mGridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		initView();
	}
	
	private void initView() {
		mTitle.setText(R.string.pc_control);
		// Each entry's index is the grid position matched by the switch in onItemClick, so
		// inserting or reordering a tile shifts which action every case runs.
		mImageArray = new ArrayList<ControlEntity>();
		mImageArray.add(new ControlEntity(R.drawable.control_pc,ResUtil.getString(R.string.remote_shutdown)));
		mImageArray.add(new ControlEntity(R.drawable.grap_screen,ResUtil.getString(R.string.grab_screen)));
		mImageArray.add(new ControlEntity(R.drawable.update_game,ResUtil.getString(R.string.game_update)));
		mImageArray.add(new ControlEntity(R.drawable.capture_camera,ResUtil.getString(R.string.capture_camera)));
		mImageAdapter = new ImageAdaper();
		mGridView.setAdapter(mImageAdapter);
	}
	
	@OnClick(R.id.header_back)
	private void returnClick(View v) {
		finish();
		// Plays the slide-out animation on closing, the reverse of the in_right/out_left pair used
		// when child screens are opened.
		overridePendingTransition(R.anim.in_left, R.anim.out_right);
	}
	
	@OnItemClick(R.id.chome_grid)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 判断网络是否连接
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {	
			switch (position) {
			case 0: // 远程关机
				// The analytics event is sent before the binding check, so a tap is counted even
				// when it only ends in the register_bind toast.
				MobclickAgent.onEvent(getApplicationContext(), "event_chome_remote_shutdown");
				if (AppConfig.instance().isBindPC()) {
					Intent it = new Intent(this, CShutdownActivity.class);
					startActivity(it);
					overridePendingTransition(R.anim.in_right, R.anim.out_left);
				} else {
					UIUtil.toast(getApplicationContext(), R.string.register_bind);
				}
				break;
				
			case 1: // 电脑截屏
				MobclickAgent.onEvent(getApplicationContext(), "event_chome_screenshot");
				if (AppConfig.instance().isBindPC()) {
					Intent it = new Intent(this, CScreenshotActivity.class);
					startActivity(it);
					overridePendingTransition(R.anim.in_right, R.anim.out_left);
				} else {
					UIUtil.toast(getApplicationContext(), R.string.register_bind);
				}
				break;
			case 2: // 升级游戏
				MobclickAgent.onEvent(getApplicationContext(), "event_chome_game_update");
				// The fixed name is sent as the request parameter and also fills the toast
				// messages.
				checkGameUpdate("LOL");
				break;
			case 3: // 拍摄电脑
				MobclickAgent.onEvent(getApplicationContext(), "event_chome_camera");
				break;
			}
		} else { // 没有联网
			UIUtil.toast(getApplicationContext(), R.string.network_impassability);
		}
	}
	
	/**
	 * 升级游戏
	 * @param name
	 */
	private void checkGameUpdate(final String name) {
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
			// Local binding takes priority; the remote command needs both remote binding and
			// isLinePC, and anything else shows register_bind.
			if (AppConfig.instance().isBindLocPC()) {
				CmdUtil.l_executeGameUpdate(new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						UIUtil.toast(getApplicationContext(), R.string.network_impassability);
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("chome", responseInfo.result);
						
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// getString throws JSONException when "result" is missing, and the
							// catch only prints the trace, so the user sees nothing. For example,
							// {"result":"regeditFailed"} with name "LOL" shows
							// game_update_uninstall formatted with "LOL". A result value not
							// matched below also shows nothing.
							String result = json.getString("result");
							
							if ("succeed".equals(result)) {
								UIUtil.toast(getApplicationContext(), 
										String.format(ResUtil.getString(R.string.game_update_success), name));
							} else if ("fileNotExisted".equals(result) || "regeditFailed".equals(result)) {
								UIUtil.toast(getApplicationContext(), 
										String.format(ResUtil.getString(R.string.game_update_uninstall), name));
							} else if ("otherFailed".equals(result)) {
								UIUtil.toast(getApplicationContext(), 
										String.format(ResUtil.getString(R.string.game_update_fail), name));
							} else if ("No_Permission".equals(result)) {
								// CHomeActivity.this is needed because inside the anonymous
								// callback "this" is the callback, not an activity.
								UIUtil.showNoAuthDialog(CHomeActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, name);
			} else if (AppConfig.instance().isBindRemotePC() && AppConfig.instance().isLinePC()) {
				CmdUtil.e_executeGameUpdate(new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						UIUtil.toast(getApplicationContext(), R.string.network_impassability);
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) { }
				}, name);
			} else {
				UIUtil.toast(this, R.string.register_bind);
			}
		} else {
			UIUtil.toast(this, R.string.network_impassability);
		}
	}
	
	/**
	 * 过滤广告
	 */
	private void noAdvertising() {
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
			if (AppConfig.instance().isBindLocPC()) {
				CmdUtil.l_noAdvertising(new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						UIUtil.toast(getApplicationContext(), R.string.network_impassability);
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							String result = json.getString("result");
							
							// Here any result other than "succeed" or "No_Permission" falls
							// through to open_fail, so unknown values still produce a toast.
							if ("succeed".equals(result)) {
								UIUtil.toast(getApplicationContext(), R.string.open_success);
							} else if ("No_Permission".equals(result)) {
								UIUtil.showNoAuthDialog(CHomeActivity.this);
							} else {
								UIUtil.toast(getApplicationContext(), R.string.open_fail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// Only a local binding is accepted for this command; every other case shows
				// register_bind_loc.
				UIUtil.toast(this, R.string.register_bind_loc);
			}
		} else {
			UIUtil.toast(this, R.string.network_impassability);
		}
	}
	
	/**
	 * Pairs a drawable resource id with the label shown under it in the grid.
	 */
	private class ControlEntity {
		public int controlLogo;
		public String controlName;
		
		public ControlEntity(int id, String name) {
			controlLogo = id;
			controlName = name;
		}
	}
	
	/**
	 * 控制功能列表适配器
	 */
	private class ImageAdaper extends BaseAdapter {
		@Override
		public int getCount() {
			return mImageArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mImageArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell already carries its ViewHolder in its tag, so inflating and
			// injecting happen only for new cells.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = View.inflate(getApplicationContext(), R.layout.cf_home_list_item, null);
				ViewUtils.inject(holder, contentView);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			
			ControlEntity  imageEntity = mImageArray.get(position);
			holder.imageLogo.setBackgroundResource(imageEntity.controlLogo);
			holder.imageName.setText(imageEntity.controlName);
			
			return contentView;
		}
		
		private class ViewHolder {
			@ViewInject(R.id.logo) public ImageView imageLogo;
			@ViewInject(R.id.name) public TextView imageName;
		}
	}
}
