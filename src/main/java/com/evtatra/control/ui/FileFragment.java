/*
 * Shows a browsable file list for picking files to upload. One folder at a time is current in
 * mCurrentFile: clicking a folder row, or onBackPressed, replaces it and passes it to
 * PhoneNetworkFileUtil.syncNetworkFileHttp, and updateUI copies the returned list into mFileArray,
 * which FileAdapter renders. Ticking a row's checkbox flags the NetworkFile as selected and adds
 * it to, or removes it from, the hosting FUploadActivity's upload list, then shows or hides that
 * activity's dialog by the list's size. The constructor fetches the two root entries, and initView
 * loads the file map before the first sync.
 */
package com.evtatra.control.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.PhoneNetworkFileUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UnitUtil_B;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment {
	
	/**
	 * file item list
	 */
	@ViewInject(R.id.file_list)
	private ListView mFileList;
	
	/**
	 * Shows the current folder as its path plus its name, built in updateUI with the root label
	 * prefix removed.
	 */
	@ViewInject(R.id.file_path)
	private TextView mAbsolutePath;
	
	/**
	 * list adapter
	 */
	private FileAdapter mFileAdapter;
	
	/**
	 * file item array
	 */
	private List<NetworkFile> mFileArray;
	
	/**
	 * Folder whose contents are listed; it starts at mPhoneFile and is replaced before each sync,
	 * so updateUI and onBackPressed always read the folder on screen.
	 */
	private NetworkFile mCurrentFile;
	
	/**
	 * Root entries fetched once in the constructor; onBackPressed compares mCurrentFile against
	 * them with equals to decide where Back leads.
	 */
	private NetworkFile mPhoneFile;
	private NetworkFile mSDCardFile;
	
	public FileFragment () {
		mPhoneFile = PhoneNetworkFileUtil.getPhoneFile();
		mSDCardFile = PhoneNetworkFileUtil.getSDFile();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_fragment, container, false);
		// Injection fills the @ViewInject fields and binds onItemClick, so it must come before
		// initView, which uses mFileList.
		ViewUtils.inject(this, view);
		initView();
		return view;
	}
	
	private void initView() {
		// Must run before the first sync below; MediaType.FILE is passed again to every syncNetworkFileHttp
		// call, so change it in all places together.
		PhoneNetworkFileUtil.initNetworkFileMap(getActivity(), PhoneNetworkFileUtil.MediaType.FILE);
		// The list and adapter exist before the sync because updateUI refills mFileArray and
		// notifies the adapter.
		mFileArray = new ArrayList<NetworkFile>();
		mFileAdapter = new FileAdapter();
		mFileList.setAdapter(mFileAdapter);
		mCurrentFile = mPhoneFile;
		updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.FILE, mCurrentFile));
	}
	
	/**
	 * Returns true when Back was used to move up a level and false at the phone root, leaving Back
	 * to the caller there. From the SD root it goes to the phone root; from any other folder it
	 * builds the parent entry from the current path and syncs that.
	 */
	public boolean onBackPressed() {
		boolean isHandle = false;
		if (!mPhoneFile.equals(mCurrentFile)) {
			isHandle = true;
			NetworkFile file = null;
			if (mSDCardFile.equals(mCurrentFile)) {
				file = mPhoneFile;
			} else {
				// Builds the parent folder from the current path: name and path are split from it,
				// and TYPE_FOLDER marks it as a folder so the list treats it like a clicked folder.
				file = new NetworkFile();
				file.setFileName(FileUtil.getFileName(mCurrentFile.getFilePath()));
				file.setFilePath(FileUtil.getFilePath(mCurrentFile.getFilePath()));
				file.setUrl(mCurrentFile.getFilePath());
				file.setType(FileUtil.TYPE_FOLDER);
			}
			mCurrentFile = file;
			updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.FILE, file));
		}
		return isHandle;
	}
	
	@OnItemClick(R.id.file_list)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mFileArray, the same list the adapter renders.
		NetworkFile file = mFileArray.get(position);
		// Only folders open; other types are selected through the checkbox in the row.
		if (file.getType() == FileUtil.TYPE_FOLDER){
			mCurrentFile = file;
			updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.FILE, file));
		}
	}
	
	/**
	 * Copies the new list in unless it is equal; this also covers updateUI() passing mFileArray
	 * itself, where clearing first would empty the source before addAll. Example: a folder with
	 * path <label>/Music and name Pop shows Music/Pop.
	 */
	private void updateUI(List<NetworkFile> fileArray) {
		if (!fileArray.equals(mFileArray)) {
			mFileArray.clear();
			mFileArray.addAll(fileArray);
		}
		mFileAdapter.notifyDataSetChanged();
		String absolutePath = mCurrentFile.getFilePath()+ File.separator + mCurrentFile.getFileName();
		// Strips the leading root label and the slash after it; if the text is the label with no
		// slash after it, replaceFirst matches nothing and the text stays unchanged.
		if (absolutePath.startsWith("我的电脑")) {
			absolutePath = absolutePath.replaceFirst("我的电脑" + "/", "");
		}
		mAbsolutePath.setText(absolutePath);
	}

	/**
	 * Redraws from the current mFileArray without a new sync.
	 */
	public void updateUI() {
		updateUI(mFileArray);
	}
	
	/**
	 * Renders mFileArray with two row layouts, folder and other, so ListView hands back a recycled
	 * row only for a row of the same type.
	 */
	private class FileAdapter extends BaseAdapter{
		
		private class ViewType {
			public final static int FOLDER = 0;
			public final static int OTHER = 1;
		}
		
		/**
		 * Must equal the number of ViewType values, since getItemViewType returns values below
		 * this count and ListView keeps one recycle pool per type.
		 */
		public final static int VIEW_NUM = 2;
		
		@Override
		public int getCount() {
			return mFileArray.size();
		}

		@Override
		public Object getItem(int index) {
			return mFileArray.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public int getItemViewType(int position) {
			NetworkFile file = mFileArray.get(position);
			return file.getType() == FileUtil.TYPE_FOLDER ? ViewType.FOLDER : ViewType.OTHER;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_NUM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates the layout for its type and stores the injected holder as its
			// tag; a recycled row reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				if (getItemViewType(position) == ViewType.FOLDER) {
					convertView = View.inflate(getActivity(), R.layout.file_folder_item, null);
				} else {
					convertView = View.inflate(getActivity(), R.layout.file_other_item, null);
				}
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Reset on every bind because a recycled row serves a different item, and the click
			// handlers read this position to find their NetworkFile.
			holder.setPosition(position);
			NetworkFile file = mFileArray.get(position);
			// Non-folder rows set the checkbox from isSelect on each bind, so a recycled row does
			// not keep another file's tick.
			switch (file.getType()) {
				case FileUtil.TYPE_FOLDER:
					holder.fileLogo.setImageResource(R.drawable.folder);
					// Folders show the size value with a count suffix rather than a formatted byte
					// size.
					holder.fileSize.setText(file.getSize() + "个");
					break;
				case FileUtil.TYPE_PICTURE:
					holder.fileLogo.setImageResource(R.drawable.picture);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_VIDEO:
					holder.fileLogo.setImageResource(R.drawable.video);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_AUDIO:
					holder.fileLogo.setImageResource(R.drawable.audio);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_DOC:
					holder.fileLogo.setImageResource(R.drawable.word);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_PPT:
					holder.fileLogo.setImageResource(R.drawable.ppt);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_EXCEL:
					holder.fileLogo.setImageResource(R.drawable.excel);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_PDF:
					holder.fileLogo.setImageResource(R.drawable.pdf);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_ZIP:
					holder.fileLogo.setImageResource(R.drawable.rar);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
				case FileUtil.TYPE_OTHER:
					holder.fileLogo.setImageResource(R.drawable.other);
					holder.fileSize.setText(UnitUtil_B.formatUnit(file.getSize()));
					holder.fileSelect.setChecked(file.isSelect());
					break;
			}
			// A valid nick name is shown in place of the file name.
			String fileName = StrUtil.valid(file.getNickName()) ? file.getNickName() : file.getFileName();
			holder.fileName.setText(fileName);
			return convertView;
		}
		
		/**
		 * Holds one row's injected views and the row's position, so its click handlers act on the
		 * item that row currently shows.
		 */
		public class ViewHolder {
			@ViewInject(R.id.file_logo)
			public ImageView fileLogo;
			@ViewInject(R.id.file_name)
			public TextView fileName;
			@ViewInject(R.id.file_select)
			public CheckBox fileSelect;
			@ViewInject(R.id.file_size)
			public TextView fileSize;
			
			private int position;
			
			public void setPosition(int position) {
				this.position = position;
			}
			
			/**
			 * A click anywhere on the row toggles the checkbox, then runs the same handler as a
			 * direct checkbox click.
			 */
			@OnClick(R.id.parent_select)
			public void onParentSelectClick(View v) {
				fileSelect.setChecked(!fileSelect.isChecked());
				onSelectClick(fileSelect);
			}
			
			/**
			 * The host activity must be FUploadActivity, or the casts below fail. Sets the item's
			 * select flag from the box, adds it to or removes it from mUploadArray, and updates
			 * the dialog and the count text.
			 */
			@OnClick(R.id.file_select)
			public void onSelectClick(View v) {
				MobclickAgent.onEvent(getActivity(), "event_fupload_file_select");
				CheckBox cb = (CheckBox)v;
				NetworkFile file = mFileArray.get(position);
				file.setSelect(fileSelect.isChecked());
				if (cb.isChecked()) {
					((FUploadActivity)getActivity()).mUploadArray.add(file);
				} else {
					((FUploadActivity)getActivity()).mUploadArray.remove(file);
				}
				// Example: ticking two files gives num 2 and the dialog shows; unticking both
				// gives 0 and it is dismissed.
				int num = ((FUploadActivity)getActivity()).mUploadArray.size();
				if (num > 0) {
					((FUploadActivity)getActivity()).showDialog();
				} else {
					((FUploadActivity)getActivity()).dismissDialog();
				}
				((FUploadActivity)getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num), num));
				// Rebinds the rows so each checkbox matches the updated select flags.
				FileAdapter.this.notifyDataSetChanged();
			}
		}
	}
}
