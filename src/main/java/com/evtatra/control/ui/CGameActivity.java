/*
 * Shows the games that have updates waiting on the phone's current host, and lets the user confirm
 * and start an update for one of them. onCreate injects the views and calls initView, which builds
 * the spinner, the list and the adapter. It then calls syncGameHttp, whose success callback parses
 * the reply and passes it to updateUI to refill mGameArray. mGameArray is shared by the adapter
 * and the item-click handler, so list positions and rows refer to the same entries. A confirmed
 * update goes through executeGameUpdate, which removes the game from the list once the request
 * succeeds.
 */
package com.evtatra.control.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.Phone;
import com.evtatra.control.model.UpdateGame;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ParseUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.TimeUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.cgame)
public class CGameActivity extends BaseActivity {
	@ViewInject(R.id.header_title) private TextView mTitle;
	@ViewInject(R.id.cgame_list) private ListView mGameList;
	
	private ProgressDialog mProgress;
	/**
	 * Holds the most recently built confirmation dialog; both button listeners close it through
	 * this field rather than through the dialog argument they receive.
	 */
	private Dialog mComfrimDialog;
	private GameAdapter mGameAdapter;
	/**
	 * Backing list for GameAdapter and for item clicks; its order is the order of the rows on
	 * screen.
	 */
	private List<UpdateGame> mGameArray; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the @ContentView layout and fills the @ViewInject fields, so mTitle and
		// mGameList are null until this call and initView must come after it.
		ViewUtils.inject(this);
		
		initView();
		// Must follow initView, because the request callbacks use mProgress, mGameArray and
		// mGameAdapter.
		syncGameHttp();
	}
	
	private void initView() {
		mTitle.setText(R.string.game_update);
		
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage("加载中...");
		
		mGameArray = new ArrayList<UpdateGame>();
		mGameAdapter = new GameAdapter();
		mGameList.setAdapter(mGameAdapter);
	}
	
	@OnClick(R.id.header_back)
	private void returnClick(View v) {
		finish();
	}
	
	@OnItemClick(R.id.cgame_list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position indexes mGameArray directly, which matches the rows because getView
		// reads the same list by the same position.
		comfrimUpdateDialog(mGameArray.get(position));
	}
	
	private void comfrimUpdateDialog(final UpdateGame updateGame) {
		// The game name fills the first format placeholder of the resource string and the new
		// version fills the second.
		String dialogContent = String.format(ResUtil.getString(R.string.dialog_update_content), 
				updateGame.getName(), updateGame.getNewVer());
		
		mComfrimDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(dialogContent)
				.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only starts an asynchronous request, so the dialog closes at once and
						// the outcome arrives later as a toast.
						executeGameUpdate(updateGame);
						mComfrimDialog.cancel();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mComfrimDialog.cancel();
					}
				})
				.create();
		mComfrimDialog.show();
	}
	
	/**
	 * http请求，同步游戏
	 */
	private void syncGameHttp() {
		// With no connection this returns without a toast, and the list stays as it is.
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
			Phone phone = AppConfig.instance().getPhone();
			final Host curHost = phone != null ? phone.getCurHost() : null;
			
			// With no registered phone or no current host nothing is sent and no progress
			// spinner appears.
			if (curHost != null) {
				// Only hosts on the local network are queried; for any other host nothing is
				// requested and the list stays empty.
				if (curHost.isLocalNetwork()) {
					// The spinner is dismissed in both onFailure and onSuccess, so it is shown
					// only where a request is sent.
					mProgress.show();
					CmdUtil.l_checkGameUpdate(new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							mProgress.dismiss();
							UIUtil.toast(getApplicationContext(), R.string.network_impassability);
						}
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							mProgress.dismiss();
							
							List<UpdateGame> updateGames = ParseUtil.parseToUpdateGames(responseInfo.result);
							updateUI(updateGames);
						}
					});
				}
			}
		}
	}
	
	private void executeGameUpdate(final UpdateGame updateGame) {
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
			
			// Local binding is tested before remote binding, so a phone bound both ways takes the
			// local path.
			if (AppConfig.instance().isBindLocPC()) {
				CmdUtil.l_executeGameUpdate(new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						UIUtil.toast(getApplicationContext(), R.string.network_impassability);
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						UIUtil.toast(getApplicationContext(), R.string.success);
						
						// remove uses equals, and updateGame is the object taken from mGameArray
						// on the click, so that entry goes unless the list was refilled in the
						// meantime.
						mGameArray.remove(updateGame);
						mGameAdapter.notifyDataSetChanged();
					}
				}, updateGame.getName());
			} else if (AppConfig.instance().isBindRemotePC()) {
				// TODO 远程升级游戏
				
			} else {
				UIUtil.toast(this, R.string.register_bind);
			}
			
		} else {
			UIUtil.toast(this, R.string.network_impassability);
		}
	}
	
	/**
	 * 更新UI显示的游戏列表
	 * @param updateGames
	 */
	private void updateUI(List<UpdateGame> updateGames) {
		// Clearing first makes each sync replace the list instead of appending to it; a null
		// result leaves the list empty, and the refresh still runs so old rows disappear.
		mGameArray.clear();
		if (updateGames != null) {
			mGameArray.addAll(updateGames);
		}
		mGameAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 游戏列表
	 */
	private class GameAdapter extends BaseAdapter {
		private BitmapUtils mBitmapUtils;
		
		public GameAdapter() {
			// One BitmapUtils is shared by every row, so logo loads for all games go through the
			// same instance.
			mBitmapUtils = new BitmapUtils(getApplicationContext());
		}
		
		@Override
		public int getCount() {
			return mGameArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mGameArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so inflating and injecting
			// happen only for new rows.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = View.inflate(getApplicationContext(), R.layout.cgame_list_item, null);
				ViewUtils.inject(holder, contentView);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			
			UpdateGame updateGame = mGameArray.get(position);
			mBitmapUtils.display(holder.gameLogo, updateGame.getUrl());
			holder.currentVer.setText(updateGame.getCurrentVer());
			holder.newVer.setText(updateGame.getNewVer());
			holder.updateDate.setText(TimeUtil.YMD_FORMAT.format(updateGame.getUpdateDate()));
			// The raw size is shown without unit scaling, for example 1048576 becomes "1048576
			// byte".
			holder.updateSize.setText(updateGame.getUpdateSize() + " byte");
			
			return contentView;
		}
		
		public class ViewHolder {
			@ViewInject(R.id.cgame_logo) public ImageView gameLogo;
			@ViewInject(R.id.cgame_current_ver) public TextView currentVer;
			@ViewInject(R.id.cgame_new_ver) public TextView newVer; 
			@ViewInject(R.id.cgame_update_date) public TextView updateDate; 
			@ViewInject(R.id.cgame_update_size) public TextView updateSize;
			@ViewInject(R.id.cgame_update) public Button update;
		}
	}
}
