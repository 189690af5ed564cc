/*
 * Lets the user browse folders under the SD card and pick one as the storage directory. Browsing
 * starts from a NetworkFile built from EnvUtil.getSDCardDir. syncNetworkFileHttp lists a folder's
 * subfolders from the local file system, sorts them and makes that folder current. updateUI then
 * copies the list into mFileArray and refreshes the adapter, the path label and the confirm
 * dialog. Confirming returns the selected folder with result code 200, and the return button goes
 * up one level or closes when already at the root.
 */
package com.evtatra.control.ui;

import android.content.Intent;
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
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.utils.EnvUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 选择存储目录
 */
@ContentView(R.layout.sstroloc_select)
public class SStoLocActivity extends BaseActivity {
	@ViewInject(R.id.header_title)
	private TextView mTitle;
	@ViewInject(R.id.sstroloc_select_absolute_path)
	private TextView mAbsolutePath;
	@ViewInject(R.id.sstroloc_select_list)
	private ListView mFileList;
	@ViewInject(R.id.sstroloc_select_dialog)
	private View mSelectDialog;

	private FileAdapter mFileAdapter;
	private List<NetworkFile> mFileArray;
	private Animation mDialogEnter;
	private Animation mDialogExit;
	/**
	 * Folder whose subfolders are listed. syncNetworkFileHttp sets it; updateUI uses it for the
	 * path label and returnClick uses it for going up.
	 */
	private NetworkFile mCurrentFile;
	/**
	 * Root built from the SD card path. When the current folder equals it, the return button
	 * closes the screen instead of going up.
	 */
	private NetworkFile mSDFile;
	
	/**
	 * Tracks whether the confirm dialog is visible, so its enter and exit animations run only when
	 * the visibility actually changes.
	 */
	private boolean isShowDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		initView();
	}

	private void initView() {
		mDialogEnter = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
		mDialogExit = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
		
		mTitle.setText(R.string.select_storage_directory);
		
		NetworkFile networkFile = getSDNetwork();
		mSDFile = networkFile;
		// The label shows only the root name until updateUI replaces it with the full path.
		mAbsolutePath.setText(networkFile.getFileName());
		mFileArray = new ArrayList<NetworkFile>();
		mFileAdapter = new FileAdapter();
		mFileList.setAdapter(mFileAdapter);
		syncNetworkFileHttp(networkFile);
	}

	@OnClick(R.id.header_return)
	private void returnClick(View v) {
		// The parent folder is rebuilt by splitting the current folder's parent path with
		// FileUtil.getFileName and getFilePath, the same split getSDNetwork applies to the SD
		// path. The url is carried over unchanged.
		if (mCurrentFile != null && !mSDFile.equals(mCurrentFile)) {
			NetworkFile networkFile = new NetworkFile();
			networkFile.setFileName(FileUtil.getFileName(mCurrentFile.getFilePath()));
			networkFile.setFilePath(FileUtil.getFilePath(mCurrentFile.getFilePath()));
			networkFile.setUrl(mCurrentFile.getUrl());
			networkFile.setType(FileUtil.TYPE_FOLDER); // 文件夹
			syncNetworkFileHttp(networkFile);
		} else {
			finish();
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		}
	}

	@OnClick(R.id.sstroloc_select_determine)
	private void selectDetermineClick(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "event_sstoloc_determine");
		NetworkFile networkFile = getSelectNetworkFile();
		// Null when no row is selected; a toast is shown and the screen stays open.
		if (networkFile == null) {
			UIUtil.toast(getApplicationContext(), "没有选择文件");
		} else {
			Intent data = new Intent();
			data.putExtra("NetworkFile", networkFile);
			// Result code 200 with the NetworkFile extra is what SSetActivity reads back.
			setResult(200, data);
			finish();
		}
	}

	private void showDialog(View v) {
		if (isShowDialog == false) {
			v.startAnimation(mDialogEnter);
			v.setVisibility(View.VISIBLE);
			isShowDialog = true;
		}
	}

	private void dismissDialog(View v) {
		if (isShowDialog == true) {
			v.startAnimation(mDialogExit);
			v.setVisibility(View.GONE);
			isShowDialog = false;
		}
	}

	private void syncNetworkFileHttp(NetworkFile networkFile) {
		List<NetworkFile> listFiles = new ArrayList<NetworkFile>();
		// The folder on disk is the parent path plus the name. listFiles returns null when that is
		// not a readable directory, which yields an empty list.
		File file = new File(networkFile.getFilePath(), networkFile.getFileName());
		File[] childs = file.listFiles(); // 获取目录下的所有文件或文件夹
		if (childs != null) { // 如果不为空，再判断是文件还是文件夹
			for (File child : childs) {
				if (!child.isFile()) { // 只把文件夹添加到列表中
					NetworkFile childFolder = new NetworkFile();
					childFolder.setFileName(child.getName());
					// Each child's parent path is the listed folder's full path, and its url is
					// copied, so every entry carries the SD card path set in getSDNetwork.
					childFolder.setFilePath(networkFile.getFilePath() + File.separator + networkFile.getFileName());
					childFolder.setUrl(networkFile.getUrl());
					childFolder.setType(FileUtil.TYPE_FOLDER); // 文件夹
					listFiles.add(childFolder);
				}
			}
		}

		Collections.sort(listFiles);
		// Set before updateUI, which builds the path label from it.
		mCurrentFile = networkFile;
		updateUI(listFiles);

	}

	private NetworkFile getSDNetwork() {
		String sdcardPath = EnvUtil.getSDCardDir();

		NetworkFile networkFile = new NetworkFile();
		networkFile.setType(FileUtil.TYPE_FOLDER); // 文件夹
		networkFile.setFileName(FileUtil.getFileName(sdcardPath));
		networkFile.setFilePath(FileUtil.getFilePath(sdcardPath));
		networkFile.setUrl(sdcardPath);

		return networkFile;
	}

	private void clearAllSelect() {
		if (mFileArray.size() == 0)
			return;

		for (NetworkFile networkFile : mFileArray) {
			networkFile.setSelect(false);
		}
	}

	private int checkSelectNum() {
		int selectNum = 0;
		for (NetworkFile networkFile : mFileArray) {
			if (networkFile.isSelect()) {
				selectNum++;
			}
		}
		return selectNum;
	}

	private NetworkFile getSelectNetworkFile() {
		Iterator<NetworkFile> iterator = mFileArray.iterator();
		while (iterator.hasNext()) {
			NetworkFile networkFile = iterator.next();
			if (networkFile.isSelect()) {
				return networkFile;
			}
		}

		return null;
	}

	private void updateUI(List<NetworkFile> networkFiles) {
		// List.equals compares entries with NetworkFile.equals, and the adapter is notified
		// whether or not the list was copied.
		if (!networkFiles.equals(mFileArray)) {
			mFileArray.clear();
			mFileArray.addAll(networkFiles);
		}

		mFileAdapter.notifyDataSetChanged();

		String absolutePath = mCurrentFile.getFilePath() + File.separator + mCurrentFile.getFileName();
		// A path that begins with this prefix is shown without it and without the slash that
		// follows.
		if (absolutePath.substring(0, "我的电脑".length()).equals("我的电脑")) {
			absolutePath = absolutePath.replaceFirst("我的电脑/", "");
		}
		mAbsolutePath.setText(absolutePath);

		if (checkSelectNum() > 0) {
			showDialog(mSelectDialog);
		} else {
			dismissDialog(mSelectDialog);
		}
	}
	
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
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder = null;
			// The holder is injected once per inflated row and kept as the row's tag. Recycled
			// rows get a new position on each bind, so their click handlers act on the row now
			// shown.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = View.inflate(getApplicationContext(), R.layout.fupload_select_item, null);
				// 将holder与contentView进行捆绑
				ViewUtils.inject(holder, contentView);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			holder.setPosition(position);

			NetworkFile networkFile = mFileArray.get(position);
			switch (networkFile.getType()) {

			case FileUtil.TYPE_FOLDER: // 文件夹
				holder.fileLogo.setImageResource(R.drawable.folder);
				break;
			default:
				break;
			}

			String fileName = null;
			// A nick name, when set, is shown in place of the file name; entries built in this
			// class never set one.
			if (networkFile.getNickName() != null) {
				fileName = networkFile.getNickName();
			} else {
				fileName = networkFile.getFileName();
			}
			holder.fileName.setText(fileName);
			holder.fileSelect.setChecked(networkFile.isSelect());

			return contentView;
		}

		public class ViewHolder {
			@ViewInject(R.id.file_logo)
			public ImageView fileLogo;
			@ViewInject(R.id.file_name)
			public TextView fileName;
			@ViewInject(R.id.file_select)
			public CheckBox fileSelect;

			private int position;

			public void setPosition(int position) {
				this.position = position;
			}

			@OnClick(R.id.file_parent_ll)
			public void onParentSelectClick(View view) {
				// A tap on the row toggles the checkbox and then runs the same handling as a tap
				// on the checkbox itself.
				fileSelect.setChecked(!fileSelect.isChecked());
				onSelectClick(fileSelect);
			}

			@OnClick(R.id.file_select)
			public void onSelectClick(View view) {
				MobclickAgent.onEvent(getApplicationContext(), "event_sstoloc_select");
				// All rows are cleared and only this one takes the checkbox state, so at most one
				// row stays selected. Unchecking leaves no row selected and hides the dialog.
				clearAllSelect();
				NetworkFile networkFile = mFileArray.get(this.position);
				networkFile.setSelect(fileSelect.isChecked());

				if (checkSelectNum() > 0) {
					showDialog(mSelectDialog);
				} else {
					dismissDialog(mSelectDialog);
				}

				// Redraws the other rows so their checkboxes show as unchecked.
				FileAdapter.this.notifyDataSetChanged();

			}

			@OnClick(R.id.file_logo)
			public void onContentClick(View view) {
				MobclickAgent.onEvent(getApplicationContext(), "event_sstoloc_select_floder");
				NetworkFile networkFile = mFileArray.get(this.position);
				// Tapping the icon opens that folder and replaces the list with its subfolders.
				syncNetworkFileHttp(networkFile);
				
			}
		}
	}
}
