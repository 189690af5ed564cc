/*
 * Lets the user browse folders on a bound PC over the network and pick one folder, which is handed
 * back to the calling screen. Browsing has three levels: a virtual "my PC" root that lists disks,
 * a disk that must be switched to on the server before its contents load, and ordinary folders
 * fetched on a background task. mCurrentFile, mRootFile and mSuperRootFile together decide which
 * loader syncNetworkFileHttp uses and how the back button climbs. Row holders in the adapter keep
 * a single checked entry and show or hide the confirm panel, whose button returns that entry.
 */
package com.evtatra.control.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ParseUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.fupload_select)
public class FUploadSelectActivity extends BaseActivity {
	@ViewInject(R.id.header_title) private TextView mTitle;
	@ViewInject(R.id.fupload_select_absolute_path) private TextView mAbsolutePath;
	@ViewInject(R.id.fupload_select_list) private ListView mFileList;
	@ViewInject(R.id.fupload_select_dialog) private View mSelectDialog;
	/**
	 * Renders mFileArray; updateUI refills this same list instance in place, so the adapter never
	 * needs a new data source.
	 */
	private FileAdapter mFileAdapter;
	private List<NetworkFile> mFileArray;
	
	/**
	 * Null until the first load succeeds; returnClick treats null as being at the top and closes
	 * the screen.
	 */
	private NetworkFile mCurrentFile; // 当前正在浏览的文件
	/**
	 * Set to null when the disk list loads and to the disk after a successful switch; while null,
	 * syncNetworkFileHttp sends a tapped entry through switchDisk instead of a plain folder load.
	 */
	private NetworkFile mRootFile; // 当前正在浏览的Disk文件
	private NetworkFile mSuperRootFile; // 这个的类型是NetworkFile, 但其实不是NetworkFile， 是用来表示全部硬盘的
	
	
	
	
	
	private Animation mDialogEnter;
	private Animation mDialogExit;
	/**
	 * Tracks the confirm panel so its enter or exit animation only plays on a real change of
	 * state.
	 */
	private boolean isShowDialog = false;
	private ProgressDialog mProgress;
	/**
	 * Set while a disk switch request is pending and cleared in both of its callbacks.
	 */
	private boolean isSwitch = false; // 是否正在切换盘，避免重复点击

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initView();
	}
	
	private void initView() {
		mDialogEnter = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
		mDialogExit = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
		mTitle.setText(R.string.select_upload_directory);
        NetworkFile rootNetworkFile = getSuperRootNetwork();
        mSuperRootFile = rootNetworkFile;
        mAbsolutePath.setText(rootNetworkFile.getFileName());
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setMessage(ResUtil.getString(R.string.loading));
        mFileArray = new ArrayList<NetworkFile>();
        mFileAdapter = new FileAdapter();
        mFileList.setAdapter(mFileAdapter);
        syncNetworkFileHttp(rootNetworkFile);
	}
	
	@OnClick(R.id.header_back)
	private void returnClick(View v) {
		// At the virtual root, or before anything has loaded, back leaves the screen instead of
		// climbing.
		if (mCurrentFile == null || mSuperRootFile.equals(mCurrentFile)) {
			finish();
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		} else {
			// 当前文件夹所在文件夹是Root则盘符所在文件夹
			if (mRootFile.equals(mCurrentFile)) {
				syncNetworkFileHttp(mSuperRootFile);
			} else {
                // Builds the parent entry from the current entry's path, url and encoded url via
                // FileUtil. Because mRootFile is set inside a disk, it then loads as an ordinary
                // folder.
                NetworkFile networkFile = new NetworkFile();
                networkFile.setFileName(FileUtil.getFileName(mCurrentFile.getFilePath()));
                networkFile.setFilePath(FileUtil.getFilePath(mCurrentFile.getFilePath()));
                networkFile.setUrl(FileUtil.getFilePath(mCurrentFile.getUrl()));
                networkFile.setEncodeUrl(FileUtil.getFilePath(mCurrentFile.getEncodeUrl()));
                networkFile.setType(FileUtil.TYPE_FOLDER);
                syncNetworkFileHttp(networkFile);
			}
		}
	}
	
	@OnClick(R.id.fupload_select_determine)
	private void selectDetermineClick(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "event_fuploadselect_determine");
		// Takes the first checked entry; null when nothing is checked.
		NetworkFile networkFile = getSelectNetworkFile();
		if (networkFile == null) {
			UIUtil.toast(getApplicationContext(), "没有选择文件");
		} else {
			Intent intent = new Intent();
			intent.putExtra("NetworkFile", networkFile);
			// The caller receives code 200 rather than RESULT_OK, with the folder under the
			// "NetworkFile" extra.
			setResult(200, intent);
			finish();
		}
	}
	
	private void showDialog(View view) {
		if (!isShowDialog) {
			view.startAnimation(mDialogEnter);
			view.setVisibility(View.VISIBLE);
			isShowDialog = true;
		}
	}

	private void dismissDialog(View view) {
		if (isShowDialog) {
			view.startAnimation(mDialogExit);
			view.setVisibility(View.GONE);
			isShowDialog = false;
		}
	}
	
	private void syncNetworkFileHttp(NetworkFile networkFile) {
		// Chooses the loader: the virtual root queries disks; any entry tapped while no disk is
		// active switches disks first; everything else loads as a folder. For example, tapping
		// "C:" in the disk list goes through switchDisk, then a folder inside C: loads directly.
		if (networkFile.equals(mSuperRootFile)) {
			syncRootNetworkFileHttp(networkFile);
		} else if (mRootFile == null){
			switchDisk(networkFile);
		} else {
			syncOrdinaryNetworkFileHttp(networkFile);
		}
	}
	
	/**
	 * 加载普通文件夹
	 */
	public void syncOrdinaryNetworkFileHttp(final NetworkFile networkFile) {
		// The network and binding checks run before the spinner is shown, so a refused request
		// never leaves it on screen.
		if (NetworkUtil.getNetworkState() == NetworkUtil.NO_CONNECT) {
			UIUtil.toast(this, R.string.network_impassability);
		} else {
			if (!AppConfig.instance().isBindLocPC()) {
				UIUtil.toast(this, R.string.register_bind_loc);
			} else {
				mProgress.show();
				// The third argument joins filePath and fileName with the separator to form the
				// folder's full path on the PC.
				new AsyncTask<String, String, List<NetworkFile>>() {

					@Override
					protected List<NetworkFile> doInBackground(String... params) {
						// Runs off the main thread; the returned list is sorted by NetworkFile's
						// own ordering.
						List<NetworkFile> networkFileArray = CmdUtil.l_synFolderNetworkFile(params[0], params[1], params[2]);
						Collections.sort(networkFileArray);
						return networkFileArray;
					}
					@Override
					protected void onPostExecute(List<NetworkFile> result) {
						// mCurrentFile changes only once the result arrives, so the path label and
						// back navigation stay on the old folder while loading.
						mCurrentFile = networkFile;
						updateUI(result);
						mProgress.dismiss();
					}
					
				}
				.execute(new String[]{networkFile.getUrl(), networkFile.getEncodeUrl(), networkFile.getFilePath() + File.separator + networkFile.getFileName()}); // [0]是Url, [1]是EncodeUrl, [2]是Path
			}
		}
	}

	/**
	 * 加载Root文件夹，里面是磁盘盘符
	 */
	public void syncRootNetworkFileHttp(final NetworkFile networkFile) {
		if (NetworkUtil.getNetworkState() == NetworkUtil.NO_CONNECT) {
			UIUtil.toast(this, R.string.network_impassability);
		} else {
			if (!AppConfig.instance().isBindLocPC()) {
				UIUtil.toast(this, R.string.register_bind_loc);
			} else {
				mProgress.show();
				// Asks the PC for its disk list; the reply is JSON with a "result" field and, on
				// "ok", a "disk" array.
				CmdUtil.l_webdav_queryDisk(new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						mProgress.dismiss();
						UIUtil.toast(getApplicationContext(), R.string.network_impassability);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject resultJson = new JSONObject(responseInfo.result);
							String result = resultJson.getString("result");
							if ("ok".equals(result)) {
								// Clearing the active disk makes the next tapped disk go through
								// switchDisk.
								mRootFile = null;
								mCurrentFile = networkFile;
								List<NetworkFile> networkFileArray = ParseUtil.parseToNetworkFiles(resultJson.getJSONArray("disk"));
								updateUI(networkFileArray);
							}else if("No_Permission".equals(result)){
								// Lacking permission leaves the current list and location
								// unchanged.
								UIUtil.showNoAuthDialog(FUploadSelectActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Dismissed on every success path, including a permission refusal and
						// unparsable JSON.
						mProgress.dismiss();
					}
					
				});
			}
		}
	}
	
	/**
	 * 判断网络请求回来的目录是不是根目录
	 */
	private boolean isRootNetworkFile(NetworkFile networkFile) {
		return networkFile.getUrl().equals(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
	}
	
	/**
	 * 得到一个虚拟的“根目录”NetworkFile
	 */
	private NetworkFile getSuperRootNetwork() {
		// The virtual root that lists disks. Its path is the literal "我的电脑", which toRealPath
		// strips when building the shown path.
		NetworkFile superRootNetworkFile = new NetworkFile();
		superRootNetworkFile.setType(FileUtil.TYPE_FOLDER);
		superRootNetworkFile.setFileName(ResUtil.getString(R.string.my_pc));
		superRootNetworkFile.setFilePath("我的电脑");
		superRootNetworkFile.setUrl(ResUtil.getString(R.string.my_pc));
		return superRootNetworkFile;
	}
	
	/**
	 * 切换盘符
	 */
	public void switchDisk(final NetworkFile networkFile) {
		// Repeated taps are dropped while a switch is pending.
		if (!isSwitch) {
			isSwitch = true;
			String diskName;
			// Disk-table entries get the drive from their path: the "我的电脑" prefix and separator
			// are removed, then the first two characters are kept, so "我的电脑/D:/x" becomes "D:\".
			if (ResUtil.getString(R.string.disk_table).equals(networkFile.getNickName())) {
				 String realName = networkFile.getFilePath().replace("我的电脑" + File.separator, "");
				 diskName = realName.substring(0, "C:".length()) + "\\";
			}else {
				// Other entries use their file name, so "C:" becomes "C:\".
				diskName = networkFile.getFileName() + "\\";
			}
			CmdUtil.l_webdav_switchDisk(diskName, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
						JSONObject resultJson = new JSONObject(responseInfo.result);
						if (resultJson.getString("result").equals("ok")) {
							// The disk is recorded before loading, so later taps inside it load as
							// ordinary folders.
							mRootFile = networkFile;
							syncOrdinaryNetworkFileHttp(networkFile);
						}else if(resultJson.getString("result").equals("No_Permission")){
							UIUtil.showNoAuthDialog(FUploadSelectActivity.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					isSwitch = false;
				}
				
				@Override
				public void onFailure(HttpException exception, String msg) {
					UIUtil.toast(getApplicationContext(), R.string.network_impassability);
					exception.printStackTrace();
					isSwitch = false;
				}
			});
		}
	}
	
	/**
	 * Each row is bound by index to mFileArray and forwards clicks back to the activity.
	 */
	private class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFileArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated once and reused; the holder carried in the tag keeps the injected
			// views.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.fupload_select_item, null);
				ViewUtils.inject(viewHolder, convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// The click handlers look up their entry by this stored index, so it must be refreshed
			// on every bind of a reused row.
			viewHolder.setPosition(position);
			NetworkFile networkFile = mFileArray.get(position);
			// Only folder entries set an icon here.
			switch (networkFile.getType()) {
			case FileUtil.TYPE_FOLDER:
				viewHolder.fileLogo.setImageResource(R.drawable.folder);
				break;
			default:
				break;
			}
			// A nickname, when present, is shown instead of the file name.
			String fileName = networkFile.getNickName() != null ? networkFile.getNickName() : networkFile.getFileName();
			viewHolder.fileName.setText(fileName);
			viewHolder.fileSelect.setChecked(networkFile.isSelect());
			return convertView;
		}
		
		public class ViewHolder {
			@ViewInject(R.id.file_logo) public ImageView fileLogo;
			@ViewInject(R.id.file_name) public TextView fileName;
			@ViewInject(R.id.file_select) public CheckBox fileSelect;
			
			private int position;
			
			public void setPosition(int position) {
				this.position = position;
			}
			
			@OnClick(R.id.file_select_select_parent)
			public void onParentSelectClick(View view) {
				// Tapping the row's outer area flips the checkbox and then runs the same logic as
				// a direct checkbox tap.
				fileSelect.setChecked(!fileSelect.isChecked());
				onSelectClick(fileSelect);
			}
			
			@OnClick(R.id.file_select)
			public void onSelectClick(View view) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fuploadselect_select");
				// All entries are cleared before the tapped one is set, so at most one is ever
				// checked. With A checked, tapping B leaves only B; tapping a checked A leaves
				// none, and the panel hides.
				clearAllSelect();
				NetworkFile networkFile = mFileArray.get(position);
				networkFile.setSelect(fileSelect.isChecked());
				if (checkSelectNum() > 0) {
					showDialog(mSelectDialog);
                } else {
                	dismissDialog(mSelectDialog);
                }
				
				notifyDataSetChanged();
			}
			
			@OnClick(R.id.content)
			public void onContentClick(View view) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fuploadselect_select_floder");
				// Tapping the row content opens that entry instead of selecting it.
				NetworkFile networkFile = mFileArray.get(position);
				syncNetworkFileHttp(networkFile);
			}
		}
	}
	
	/**
	 * 清除文件夹的勾选
	 */
	private void clearAllSelect() {
		// Clears the flag on every entry, so any earlier choice is dropped.
		if (mFileArray.size() == 0) {
			return ;
		}
		for (NetworkFile networkFile : mFileArray) {
			networkFile.setSelect(false);
		}
	}
	
	/**
	 * 获得选择的文件个数
	 */
	private int checkSelectNum() {
		// Counts checked entries; under the single-choice rule this is 0 or 1.
		int select = 0;
		for (NetworkFile networkFile : mFileArray) {
			if (networkFile.isSelect()) {
				select++;
			}
		}
		return select;
	}
	
	/**
	 * 获取选择的文件夹
	 */
	private NetworkFile getSelectNetworkFile() {
		NetworkFile networkFile = null;
		// Null entries are skipped; the loop stops at the first checked one.
		for (NetworkFile temp : mFileArray) {
			if (temp != null) {
				if (temp.isSelect()) {
					networkFile = temp;
					break;
				}
			}
		}
		return networkFile;
	}
	
	/**
	 * 更新UI
	 */
	private void updateUI(List<NetworkFile> networkFileArray) {
		// The list is copied only when its contents differ, which also avoids clearing mFileArray
		// if it is passed in itself.
		if (!networkFileArray.equals(mFileArray)) {
			mFileArray.clear();
			mFileArray.addAll(networkFileArray);
		}
		mFileAdapter.notifyDataSetChanged();
		// The shown path comes from mCurrentFile, so callers set it before calling here.
		mAbsolutePath.setText(toRealPath(mCurrentFile.getFilePath() + File.separator + mCurrentFile.getFileName()));
		// The panel follows the selection flags of the new entries, so entering a folder usually
		// hides it.
		if (checkSelectNum() > 0) {
			showDialog(mSelectDialog);
		} else {
			dismissDialog(mSelectDialog);
		}
	}
	
	/**
	 * 将（我的电脑/C:）这种文件路径转换成（C:）这种
	 * @param path （我的电脑/C:）
	 * @return （C:）
	 */
	private String toRealPath(String path) {
		// Strips the virtual root prefix for display: "我的电脑/C:/Users" becomes "C:/Users", and
		// other paths pass through unchanged.
		if (path.substring(0, "我的电脑".length()).equals("我的电脑")) {
			path = path.replaceFirst("我的电脑/", "");
		}
		return path;
	}
}
