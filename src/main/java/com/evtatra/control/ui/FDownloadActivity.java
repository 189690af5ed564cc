/*
 * Browses a remote folder tree and lets the user download, move, rename or delete the files in it.
 * The starting folder and disk come from the launching intent. syncNetworkFileHttp fetches a
 * folder's entries on a background task, and updateUI copies them into the shared mFileArray that
 * FileAdapter renders. Row checkboxes set the select flag on each NetworkFile, and the download,
 * move, rename and delete actions all read those flags. Server changes go through CmdUtil
 * callbacks, which patch mFileArray and call updateUI again, so the action panel, the select-all
 * box and the button states follow the selection.
 */
package com.evtatra.control.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.FileUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UIUtil;
import com.evtatra.control.utils.UnitUtil_B;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation state lives in mCurrentFile, which moves down on folder taps and up on back, and
 * stops at mRootFile, where back closes the screen.
 */
@ContentView(R.layout.fdownload)
public class FDownloadActivity extends BaseActivity {
	/**
	 * mRootFile is the folder from the intent and never changes here; mCurrentFile is the folder
	 * whose listing is shown, and it stays null until the first listing arrives.
	 */
	private NetworkFile mRootFile, mCurrentFile;
	@ViewInject(R.id.header_title)
	private TextView mTitle;
	@ViewInject(R.id.fdownload_list)
	private ListView mFileList;
	@ViewInject(R.id.fdownload_dialog)
	private View mDownloadDialog;
	@ViewInject(R.id.header_oper)
	private CheckBox mSelectAll;
	@ViewInject(R.id.fdownload_downloading)
	private SmoothProgressBar mDownloading;
	@ViewInject(R.id.fdownload_file)
	private Button mFileDownload;
	@ViewInject(R.id.fdownload_move)
	private Button mFileMove;
	@ViewInject(R.id.fdownload_rename)
	private Button mFileRename;
	@ViewInject(R.id.fdownload_delete)
	private Button mFileDelete;
	@ViewInject(R.id.fdownload_absolute_path)
	private TextView mAbsolutePath;
	/**
	 * This single list instance is shared with FileAdapter. updateUI refills it in place rather
	 * than replacing it, so the adapter always reads the current entries.
	 */
	private List<NetworkFile> mFileArray;
	private FileAdapter mFileAdapter;
	/**
	 * Disk id from the intent. It is passed to every download and used to switch the server back
	 * after the move-target picker returns.
	 */
	private String mCurrentDisk;
	private Animation mDialogEnter, mDialogExit;
	/**
	 * Tracks whether the action panel is visible, so the enter and exit animations run only on a
	 * real change.
	 */
	private boolean isShowDialog = false;
	private ProgressDialog mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the annotated views and binds the click handlers. It must run before initView,
		// which reads mTitle and the other injected fields.
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		mDialogEnter = AnimationUtils.loadAnimation(FDownloadActivity.this, R.anim.dialog_enter); // 入场
		mDialogExit = AnimationUtils.loadAnimation(FDownloadActivity.this, R.anim.dialog_exit); // 下场

		// The intent must carry the NetworkFile extra, because its name and path are read right
		// away.
		NetworkFile networkFile = getIntent().getParcelableExtra("NetworkFile");
		mCurrentDisk = getIntent().getStringExtra("switch_disk");
		mRootFile = networkFile;

		mTitle.setText(networkFile.getFileName()); // 设置标题文件名称
		mSelectAll.setText(R.string.select_all); // 默认
		// 设置文件绝对路径
		mAbsolutePath.setText(toRealPath(networkFile.getFilePath() + File.separator + networkFile.getFileName()));

		// The spinner is built before syncNetworkFileHttp, which shows it for the first load.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setMessage(ResUtil.getString(R.string.loading));

		// 开始读取数据
		mFileArray = new ArrayList<NetworkFile>();
		// The adapter is attached to the empty list first, so each later refill only needs
		// notifyDataSetChanged.
		mFileAdapter = new FileAdapter();
		mFileList.setAdapter(mFileAdapter);
		syncNetworkFileHttp(networkFile);
	}

	// 重命令Dialog
	private void showRenameDialog(final NetworkFile networkFile) {
		View dialogContentView = View.inflate(FDownloadActivity.this, R.layout.fdownload_rename_dialog, null);
		final Dialog renameDialog = new Dialog(FDownloadActivity.this, R.style.AppThemeDialogNoTitleBar2);
		// Tapping outside does not close the dialog, so it closes only through the save or cancel
		// button, and both clear the file's selection.
		renameDialog.setCanceledOnTouchOutside(false);
		renameDialog.setContentView(dialogContentView);

		final EditText renameText = (EditText) (dialogContentView.findViewById(R.id.fdownload_rename)); // 重命名文本框
		Button rename = (Button) (dialogContentView.findViewById(R.id.fdownload_save)); // 重命名
		Button renameCancel = (Button) (dialogContentView.findViewById(R.id.fdownload_cancel)); // 取消重命名

		renameText.setText(networkFile.getFileName());
		rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_rename_save");
				final String newFileName = renameText.getText().toString();
				// A rename is sent only for a valid name that differs from the current one, and
				// the old and new paths share the file's parent folder. The dialog closes and the
				// selection is cleared at once, before the server answers, so the callback's
				// updateUI hides the action panel.
				if (StrUtil.valid(newFileName) && !newFileName.equals(networkFile.getFileName())) {
					String oldFilePath = networkFile.getFilePath() + File.separator + networkFile.getFileName(); // 原文件名绝对路径
					String newFilePath = networkFile.getFilePath() + File.separator + newFileName; // 新文件名绝对路径
					CmdUtil.l_webdav_moveRenameFile(toRealPath(oldFilePath), toRealPath(newFilePath), new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// A failed request still redraws the list, because the selection was
							// already cleared when the dialog closed.
							updateUI(mFileArray);
							UIUtil.toast(getApplicationContext(), R.string.rename_fail);
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							try {
								JSONObject json = new JSONObject(arg0.result);
								// The server's JSON must hold a "result" field. "ok" means success
								// and "No_Permission" opens the no-access dialog. Any other value
								// leaves the list unchanged, and a body that is not JSON shows the
								// rename failure.
								if (json.getString("result").equals("ok")) {
									// The local entry is patched rather than reloaded. The url and
									// the encoded url keep their folder part and take the new
									// name, and the encoded form passes through StrUtil.encodeUrl.
									networkFile.setFileName(newFileName);
									networkFile.setUrl(FileUtil.getFilePath(networkFile.getUrl()) + "/" + newFileName);
									networkFile.setEncodeUrl(FileUtil.getFilePath(networkFile.getEncodeUrl()) + "/" + StrUtil.encodeUrl(newFileName));
									updateUI(mFileArray);
									UIUtil.toast(getApplicationContext(), R.string.rename_success);
								} else if (json.getString("result").equals("No_Permission")) {
									UIUtil.showNoAuthDialog(FDownloadActivity.this); // 无访问权限
								}
							} catch (JSONException e) {
								e.printStackTrace();
								UIUtil.toast(getApplicationContext(), R.string.rename_fail);
							}
							// Runs for every outcome, including a parse failure, so the list
							// always redraws.
							updateUI(mFileArray);
						}
					});

					networkFile.setSelect(false); // 取消选择
					renameDialog.dismiss();
				} else {
					UIUtil.toast(getApplicationContext(), R.string.illegal_data);
				}
			}
		});

		renameCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_rename_cancel");
				networkFile.setSelect(false); // 取消选择
				renameDialog.dismiss();
				updateUI(mFileArray);
			}
		});
		renameDialog.show();
	}

	// 删除Dialog
	private void showDeleteDialog(final NetworkFile networkFile) {
		View dialogContentView = View.inflate(getApplicationContext(), R.layout.fdownload_delete_dialog, null);
		final Dialog deleteDialog = new Dialog(FDownloadActivity.this, R.style.AppThemeDialogNoTitleBar2);
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.setContentView(dialogContentView);

		Button delete = (Button) (dialogContentView.findViewById(R.id.fdownload_delete)); // 删除
		Button deleteCancel = (Button) (dialogContentView.findViewById(R.id.fdownload_cancel)); // 取消删除

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_delete_delete");
				String filePath = networkFile.getFilePath() + File.separator + networkFile.getFileName();
				CmdUtil.l_webdav_deleteFile(toRealPath(filePath), new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						updateUI(mFileArray);
						UIUtil.toast(getApplicationContext(), R.string.delete_fail);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						try {
							JSONObject json = new JSONObject(arg0.result);
							// On "ok" the entry is dropped from mFileArray, and "No_Permission"
							// opens the access dialog. A body that is not JSON is only logged, and
							// the list stays as it was.
							if (json.getString("result").equals("ok")) {
								mFileArray.remove(networkFile);
								UIUtil.toast(getApplicationContext(), R.string.delete_success);
							} else if (json.getString("result").equals("No_Permission")) {
								UIUtil.showNoAuthDialog(FDownloadActivity.this); // 无访问权限
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						updateUI(mFileArray);
					}
				});
				// The selection is cleared before the server answers, so the panel hides on the
				// next updateUI whether or not the delete succeeds.
				networkFile.setSelect(false); // 取消选择

				deleteDialog.dismiss();
			}
		});

		deleteCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_delete_cancel");
				networkFile.setSelect(false); // 取消选择
				updateUI(mFileArray);
				deleteDialog.dismiss();
			}
		});
		deleteDialog.show();
	}

	// 返回事件
	@OnClick(R.id.header_left)
	private void returnClick(View view) {
		// While the shown folder differs from the root, back climbs one level. The parent is
		// rebuilt from the current folder's own path and urls through FileUtil, and it becomes
		// current only once its listing finishes loading. At the root, or before any listing has
		// loaded, the screen closes with a slide-out.
		if (mCurrentFile != null && !mRootFile.equals(mCurrentFile)) {
			NetworkFile parentFile = new NetworkFile();
			parentFile.setFileName(FileUtil.getFileName(mCurrentFile.getFilePath())); // 父文件名称
			parentFile.setFilePath(FileUtil.getFilePath(mCurrentFile.getFilePath())); // 父文件路径
			parentFile.setUrl(FileUtil.getFilePath(mCurrentFile.getUrl()));
			parentFile.setEncodeUrl(FileUtil.getFilePath(mCurrentFile.getEncodeUrl()));
			parentFile.setType(FileUtil.TYPE_FOLDER);
			syncNetworkFileHttp(parentFile);
		} else {
			finish();
			overridePendingTransition(R.anim.in_left, R.anim.out_right);
		}
	}

	// 全选/反选事件
	@OnClick(R.id.header_oper)
	private void selectAllClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_select_all");
		selectAll(mSelectAll.isChecked());
	}

	// 文件夹跳转
	@OnItemClick(R.id.fdownload_list)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only folder rows open. A tap on a file row does nothing here, because file selection
		// goes through the row's own select handlers.
		final NetworkFile networkFile = mFileArray.get(position);
		if (networkFile.getType() == FileUtil.TYPE_FOLDER) {
			MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_floder");
			syncNetworkFileHttp(networkFile);
		}
	}

	// 下载按钮点击事件
	@OnClick(R.id.fdownload_file)
	private void downloadClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_download_file");
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) { // 有网络
			if (AppConfig.instance().isBindLocPC()) { // 绑定PC
				// Every selected file is queued, not just the first one, and folders are skipped
				// even if they are flagged.
				for (NetworkFile networkFile : mFileArray) {
					if (networkFile.getType() != FileUtil.TYPE_FOLDER) { // 文件
						if (networkFile.isSelect()) { // 选择文件
							File file = new File(AppConfig.instance().getStorageLocationPath(), networkFile.getFileName());
							// A local copy larger than the remote size is deleted first; a copy of
							// equal or smaller size is kept.
							if (file.exists() && file.isFile()) {
								if (file.length() > networkFile.getSize()) {
									file.delete();
								}
							}

							PermanentService.getDownloadManager(getApplicationContext()).addNewDownload(mCurrentDisk, networkFile.getEncodeUrl(),
									networkFile.getFileName(), AppConfig.instance().getStorageLocationPath(), true, true, true, new RequestCallBack<File>() {
										@Override
										public void onSuccess(ResponseInfo<File> arg0) {
											UIUtil.toast(getApplicationContext(), ResUtil.getString(R.string.please_view_the_history_page_download_success));
											// The progress bar follows the download manager's own
											// busy state, so it stays visible while any other
											// download is still running.
											mDownloading.setVisibility(PermanentService.getDownloadManager(getApplicationContext()).isDownloading() ? View.VISIBLE
													: View.GONE);
										}

										@Override
										public void onFailure(HttpException arg0, String arg1) {
											mDownloading.setVisibility(PermanentService.getDownloadManager(getApplicationContext()).isDownloading() ? View.VISIBLE
													: View.GONE);
										}
									});
							// Clearing each flag here makes the final updateUI hide the action
							// panel.
							networkFile.setSelect(false); // 取消选择
							mDownloading.setVisibility(PermanentService.getDownloadManager(getApplicationContext()).isDownloading() ? View.VISIBLE : View.GONE);
						}
					}
				}
				updateUI(mFileArray);
			} else {
				UIUtil.toast(FDownloadActivity.this, R.string.register_bind_loc);
			}
		} else {
			UIUtil.toast(FDownloadActivity.this, R.string.network_impassability);
		}
	}

	// 移动文件点击事件
	@OnClick(R.id.fdownload_move)
	private void moveFileClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_move");
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) { // 有网络
			if (AppConfig.instance().isBindLocPC()) { // 绑定PC
				// The picker opens for the first selected file only, and updateUI enables this
				// button only when exactly one file is selected. The move itself happens in
				// onActivityResult, which finds that file again through its select flag.
				for (NetworkFile networkFile : mFileArray) {
					if (networkFile.getType() != FileUtil.TYPE_FOLDER) { // 文件
						if (networkFile.isSelect()) {
							// networkFile为源文件
							final Intent intent = new Intent(this, FUploadSelectActivity.class);
							startActivityForResult(intent, 0);
							overridePendingTransition(R.anim.in_right, R.anim.out_left);
							break;
						}
					}
				}
				updateUI(mFileArray);
			} else {
				UIUtil.toast(FDownloadActivity.this, R.string.register_bind_loc);
			}
		} else {
			UIUtil.toast(FDownloadActivity.this, R.string.network_impassability);
		}
	}

	// 重命名文件点击事件
	@OnClick(R.id.fdownload_rename)
	private void renameFileClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_rename");
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) { // 有网络
			if (AppConfig.instance().isBindLocPC()) { // 绑定PC
				// Stops at the first selected file. While the rename button is enabled, that file
				// is the only one selected.
				for (NetworkFile networkFile : mFileArray) {
					if (networkFile.getType() != FileUtil.TYPE_FOLDER) { // 文件
						if (networkFile.isSelect()) {
							showRenameDialog(networkFile);
							break;
						}
					}
				}
			} else {
				UIUtil.toast(FDownloadActivity.this, R.string.register_bind_loc);
			}
		} else {
			UIUtil.toast(FDownloadActivity.this, R.string.network_impassability);
		}
	}

	// 删除文件点击事件
	@OnClick(R.id.fdownload_delete)
	private void deleteFileClick(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_delete");
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) { // 有网络
			if (AppConfig.instance().isBindLocPC()) { // 绑定PC
				// As with rename, only the first selected file gets the dialog.
				for (NetworkFile networkFile : mFileArray) {
					if (networkFile.getType() != FileUtil.TYPE_FOLDER) { // 文件
						if (networkFile.isSelect()) {
							showDeleteDialog(networkFile);
							break;
						}
					}
				}
			} else {
				UIUtil.toast(FDownloadActivity.this, R.string.register_bind_loc);
			}
		} else {
			UIUtil.toast(FDownloadActivity.this, R.string.network_impassability);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择目标目录时可能切换了磁盘, 切回本页的磁盘
		CmdUtil.l_webdav_switchDisk(mCurrentDisk, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
			}
		});
		// The value 200 is the result code that FUploadSelectActivity returns once a target folder
		// has been chosen. Any other result, such as a cancel, moves nothing.
		if (200 == resultCode) { // 已选择目标目录
			MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_move_exe");
			// The picked folder arrives as a NetworkFile extra. The destination is its path plus
			// its name, and the source file keeps its own name there.
			final NetworkFile dstFile = data.getParcelableExtra("NetworkFile"); // 目标文件
			for (final NetworkFile srcFile : mFileArray) { // 源文件
				if (srcFile.getType() != FileUtil.TYPE_FOLDER) { // 文件
					if (srcFile.isSelect()) {
						srcFile.setSelect(false);
						// When the source already lives in the picked folder, no request is sent
						// and success is reported at once. Example: a source with path A/B, with B
						// picked under path A, compares A/B with A/B and returns early.
						if (srcFile.getFilePath().equals(dstFile.getFilePath() + File.separator + dstFile.getFileName())) {
							UIUtil.toast(getApplicationContext(), R.string.move_success);
							updateUI(mFileArray);
							return;
						}

						String oldFilePath = srcFile.getFilePath() + File.separator + srcFile.getFileName();
						String newFilePath = dstFile.getFilePath() + File.separator + dstFile.getFileName() + File.separator + srcFile.getFileName();
						CmdUtil.l_webdav_moveRenameFile(toRealPath(oldFilePath), toRealPath(newFilePath), new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException arg0, String arg1) {
								UIUtil.toast(getApplicationContext(), R.string.move_fail);
								updateUI(mFileArray);
							}

							@Override
							public void onSuccess(ResponseInfo<String> arg0) {
								try {
									JSONObject json = new JSONObject(arg0.result);
									if (json.getString("result").equals("ok")) {
										mFileArray.remove(srcFile);
										UIUtil.toast(getApplicationContext(), R.string.move_success);
									} else if (json.getString("result").equals("No_Permission")) {
										UIUtil.showNoAuthDialog(FDownloadActivity.this); // 无访问权限
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								updateUI(mFileArray);
							}
						});
						// Only the first selected file is moved; the loop ends after sending its
						// request.
						break;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 打开Dialog(下载|移动|重命名|删除)
	private void showDialog(View dialog) {
		// Does nothing when the panel is already shown, so repeated updateUI calls with a
		// selection don't replay the enter animation.
		if (!isShowDialog) {
			dialog.startAnimation(mDialogEnter);
			dialog.setVisibility(View.VISIBLE);
			isShowDialog = true;
		}
	}

	// 关闭Dialog(下载|移动|重命名|删除)
	private void dismissDialog(View dialog) {
		// Does nothing when the panel is already hidden, so a refresh with no selection doesn't
		// replay the exit animation.
		if (isShowDialog) {
			dialog.startAnimation(mDialogExit);
			dialog.setVisibility(View.GONE);
			isShowDialog = false;
		}
	}

	// 全选/反选按钮
	private void selectAll(boolean select) {
		// Folders are never selected, so the select-all box only flags files.
		for (NetworkFile networkFile : mFileArray) { // 所有文件
			if (networkFile.getType() != FileUtil.TYPE_FOLDER) {
				networkFile.setSelect(select); // 选择
			}
		}
		mSelectAll.setChecked(select);
		if (select)
			mSelectAll.setText(R.string.select_no_all);
		else
			mSelectAll.setText(R.string.select_all);
		updateUI(mFileArray);
	}

	/**
	 * With no network or no bound PC, nothing loads and the current folder stays the same; only a
	 * toast is shown.
	 */
	private void syncNetworkFileHttp(final NetworkFile networkFile) {
		if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) { // 有网络
			if (AppConfig.instance().isBindLocPC()) { // 绑定PC
				// 开始获取数据
				mProgress.show();
				new AsyncTask<String, String, List<NetworkFile>>() {
					@Override
					protected List<NetworkFile> doInBackground(String... arg0) {
						// The three arguments are the folder's url, its encoded url and its full
						// path, in the order passed to execute. The result is sorted by
						// NetworkFile's own ordering before it reaches the UI thread.
						List<NetworkFile> fileArray = CmdUtil.l_synNetworkFile(arg0[0], arg0[1], arg0[2]);
						Collections.sort(fileArray);
						return fileArray;
					}

					@Override
					protected void onPostExecute(List<NetworkFile> result) {
						// mCurrentFile must change before updateUI, which reads it for the title
						// and the path.
						mCurrentFile = networkFile;
						updateUI(result);

						// When the folder has no files, only folders or nothing at all, the
						// select-all box is hidden. Otherwise it is reset to unchecked.
						if (checkFileNum() == 0) {
							mSelectAll.setVisibility(View.GONE);
						} else {
							mSelectAll.setVisibility(View.VISIBLE);
							mSelectAll.setChecked(false);
							mSelectAll.setText(R.string.select_all);
						}

						try {
							// Dismissal is guarded, so an exception thrown here, for example
							// because the activity's window is gone by the time the load finishes,
							// is only logged.
							if (mProgress.isShowing())
								mProgress.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute(networkFile.getUrl(), networkFile.getEncodeUrl(), networkFile.getFilePath() + File.separator + networkFile.getFileName());
			} else {
				UIUtil.toast(FDownloadActivity.this, R.string.register_bind_loc);
			}
		} else {
			UIUtil.toast(FDownloadActivity.this, R.string.network_impassability);
		}
	}

	// 初始化全选/反选按钮点击事件
	private void initSelectAllButton() {
		// An empty list disables the box. When every file is selected, or the list holds only
		// folders, the box shows as checked with the cancel text; a single unselected file
		// unchecks it.
		if (mFileArray.size() != 0) { // 初始化全部按钮
			if (mFileArray.size() > 0) {
				mSelectAll.setEnabled(true);
			}

			boolean isAllSelect = true; // 全选标记

			for (NetworkFile networkFile : mFileArray) {
				if (networkFile.getType() != FileUtil.TYPE_FOLDER) {
					if (!networkFile.isSelect()) { // 有1个文件没选择
						isAllSelect = false;
						break;
					}
				}
			}

			if (isAllSelect) {
				mSelectAll.setChecked(true);
				mSelectAll.setText(R.string.cancel_all_select); // 取消全部选择
			} else {
				mSelectAll.setChecked(false);
				mSelectAll.setText(R.string.select_all); // 全部选择
			}
		} else {
			mSelectAll.setEnabled(false);
		}
	}

	// 检测选择文件个数
	private int checkSelectNum() {
		// Counts selected files only; folders are skipped even if flagged. The count decides
		// whether the action panel shows and whether the single-file buttons are enabled.
		int num = 0;
		for (NetworkFile file : mFileArray) {
			if (file.getType() != FileUtil.TYPE_FOLDER) {
				if (file.isSelect())
					num++;
			}
		}
		return num;
	}

	// 检测文件个数
	private int checkFileNum() {
		// Counts entries that are not folders. After a load, zero hides the select-all box.
		int num = 0;
		for (NetworkFile file : mFileArray) {
			if (file.getType() != FileUtil.TYPE_FOLDER) {
				num++;
			}
		}
		return num;
	}

	private void updateUI(List<NetworkFile> fileArray) {
		// 刷新列表
		if (!fileArray.equals(mFileArray)) {
			mFileArray.clear();
			mFileArray.addAll(fileArray);
		}
		mFileAdapter.notifyDataSetChanged();
		// 设置标题文件名称
		mTitle.setText(mCurrentFile.getFileName());
		// 设置文件绝对路径
		mAbsolutePath.setText(toRealPath(mCurrentFile.getFilePath() + File.separator + mCurrentFile.getFileName()));
		// 初始化全选/反选按钮
		initSelectAllButton();
		// 设置已经选择个数
		int downloadNum = checkSelectNum();

		// Example: with three files selected, the download button shows 3 through the download_num
		// format, and move, rename and delete are disabled; with exactly one file selected, all
		// three are enabled.
		if (downloadNum > 0) {
			showDialog(mDownloadDialog);
			// 设置下载按钮选择文件个数
			mFileDownload.setText(String.format(ResUtil.getString(R.string.download_num), downloadNum));
			// 当且仅当选择多个文件时关闭修改内容
			mFileMove.setEnabled((downloadNum == 1));
			mFileRename.setEnabled((downloadNum == 1));
			mFileDelete.setEnabled((downloadNum == 1));
		} else {
			dismissDialog(mDownloadDialog);
		}
	}

	/**
	 * Removes the leading display-root segment "我的电脑/" so the server gets the path below it.
	 * Example: "我的电脑/x/a.txt" becomes "x/a.txt". A path without that prefix, or the bare segment
	 * with no slash after it, is returned unchanged.
	 */
	private String toRealPath(String path) {
		if (path.startsWith("我的电脑")) {
			return path.replaceFirst("我的电脑/", "");
		}
		return path;
	}

	private class FileAdapter extends BaseAdapter {
		/**
		 * Two view types keep a recycled row from being reused across the folder and file layouts.
		 */
		private final static int VIEW_NUM = 2;
		private class ViewType {
			public final static int VIEW_FOLDER = 0; // 文件夹
			public final static int VIEW_FILE = 1; // 文件
		}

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A holder is created and injected only for a newly inflated row, and recycled rows
			// reuse the one stored in the tag. Its position is reset on every bind, so the click
			// handlers read the entry the row shows now.
			if (convertView == null) {
				holder = new ViewHolder();
				if (getItemViewType(position) == ViewType.VIEW_FILE) { // 文件
					convertView = View.inflate(getApplicationContext(), R.layout.fdownload_file_item, null);
				} else { // 文件夹
					convertView = View.inflate(getApplicationContext(), R.layout.fdownload_folder_item, null);
				}
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 初始化属性
			holder.setPosition(position);
			// 初始化数据
			final NetworkFile networkFile = mFileArray.get(position);
			// Folder rows set only the icon. File rows also get the size, the checkbox state and
			// the download progress and cancel visibility. Picture rows tag the icon with the url
			// instead of a drawable id. A type that matches no case sets nothing but the name.
			switch (networkFile.getType()) {
				case FileUtil.TYPE_FOLDER:
					holder.fileLogo.setTag(R.drawable.folder);
					holder.fileLogo.setImageResource(R.drawable.folder);
					break;
				case FileUtil.TYPE_PICTURE:
					holder.fileLogo.setTag(networkFile.getUrl());
					holder.fileLogo.setImageResource(R.drawable.picture);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_ZIP:
					holder.fileLogo.setTag(R.drawable.rar);
					holder.fileLogo.setImageResource(R.drawable.rar);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_VIDEO:
					holder.fileLogo.setTag(R.drawable.video);
					holder.fileLogo.setImageResource(R.drawable.video);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_AUDIO:
					holder.fileLogo.setTag(R.drawable.audio);
					holder.fileLogo.setImageResource(R.drawable.audio);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_PPT:
					holder.fileLogo.setTag(R.drawable.ppt);
					holder.fileLogo.setImageResource(R.drawable.ppt);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_EXCEL:
					holder.fileLogo.setTag(R.drawable.excel);
					holder.fileLogo.setImageResource(R.drawable.excel);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_PDF:
					holder.fileLogo.setTag(R.drawable.pdf);
					holder.fileLogo.setImageResource(R.drawable.pdf);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_DOC:
					holder.fileLogo.setTag(R.drawable.word);
					holder.fileLogo.setImageResource(R.drawable.word);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
				case FileUtil.TYPE_OTHER:
					holder.fileLogo.setTag(R.drawable.other);
					holder.fileLogo.setImageResource(R.drawable.other);
					holder.fileSize.setText(UnitUtil_B.formatUnit(networkFile.getSize()));
					holder.fileSelect.setChecked(networkFile.isSelect());
					holder.fileProgress.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					holder.fileCancel.setVisibility(networkFile.isDownloading() ? View.VISIBLE : View.GONE);
					break;
			}

			holder.fileName.setText(networkFile.getFileName());
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			if (mFileArray.get(position).getType() == FileUtil.TYPE_FOLDER) {
				return ViewType.VIEW_FOLDER;
			} else {
				return ViewType.VIEW_FILE;
			}
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_NUM;
		}

		/**
		 * The fields are filled by xUtils injection from the row layout. The position is the only
		 * state, and it is set on each bind.
		 */
		public class ViewHolder {
			private int position;
			@ViewInject(R.id.file_select)
			public CheckBox fileSelect;
			@ViewInject(R.id.file_logo)
			public ImageView fileLogo;
			@ViewInject(R.id.file_name)
			public TextView fileName;
			@ViewInject(R.id.file_progress)
			public ProgressBar fileProgress;
			@ViewInject(R.id.file_size)
			public TextView fileSize;
			@ViewInject(R.id.file_cancel)
			public Button fileCancel;

			public void setPosition(int position) {
				this.position = position;
			}

			@OnClick(R.id.parent_select)
			public void onParentSelectClick(View view) {
				// A tap on the row area toggles the checkbox and then reuses onSelectClick, which
				// reads the new checked state. Folder rows ignore the tap.
				NetworkFile networkFile = mFileArray.get(position);
				if (networkFile.getType() != FileUtil.TYPE_FOLDER) {
					fileSelect.setChecked(!fileSelect.isChecked());
					onSelectClick(fileSelect);
				}
			}

			// 选择框点击事件
			@OnClick(R.id.file_select)
			public void onSelectClick(View view) {
				MobclickAgent.onEvent(getApplicationContext(), "event_fdownload_select_singl");
				CheckBox fileSelect = (CheckBox) view; // 选择文件
				NetworkFile networkFile = mFileArray.get(position); // 文件
				// Only the select flag and the header change here. The list isn't redrawn, because
				// the checkbox already shows the new state, and the steps below match the end of
				// updateUI.
				networkFile.setSelect(fileSelect.isChecked()); // 选择

				// 第一步初始化全选/反选按钮
				initSelectAllButton();

				// 第二步设置已经选择个数
				int downloadNum = checkSelectNum();
				if (downloadNum > 0) {
					showDialog(mDownloadDialog);
					// 设置下载按钮选择文件个数
					mFileDownload.setText(String.format(ResUtil.getString(R.string.download_num), downloadNum));
					// 当且仅当选择一个文件时才能进行移动|重命名|删除
					mFileMove.setEnabled((downloadNum == 1));
					mFileRename.setEnabled((downloadNum == 1));
					mFileDelete.setEnabled((downloadNum == 1));
				} else {
					dismissDialog(mDownloadDialog);
				}
			}
		}
	}
}
