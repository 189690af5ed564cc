/*
 * Shows the phone's image folders as a list and lets the user select whole folders for upload. On
 * view creation it binds an adapter to the injected ListView and fills mImageArray from
 * PhoneNetworkFileUtil, starting at the phone root. The list's item-click handler opens an
 * ImageGridFragment for that folder through the parent ImageMainFragment. The folder checkbox, or
 * a click on the row's image_list_item view, marks the folder and every image in it. It then adds
 * or removes those images in the hosting FUploadActivity's mUploadArray and refreshes that
 * activity's upload dialog and count label. Each row recomputes its selected count from the
 * folder's children every time it is drawn.
 */
package com.evtatra.control.ui;

import android.annotation.SuppressLint;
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
import com.evtatra.control.utils.BitmapUtil;
import com.evtatra.control.utils.PhoneNetworkFileUtil;
import com.evtatra.control.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent is passed through the constructor, so the framework cannot rebuild this fragment with
 * a no-argument constructor; the annotation silences the lint check for that.
 */
@SuppressLint("ValidFragment")
public class ImageFragment extends Fragment {

    @ViewInject(R.id.image_list)
    private ListView mImageListView;

    /**
     * Backing list for the adapter; it is created once and only cleared and refilled, so the
     * adapter always reads the same instance.
     */
    private List<NetworkFile> mImageArray = new ArrayList<NetworkFile>();
    private NetworkFileAdapter mImageAdapter;

    /**
     * Owns the container view; used to swap in the grid for a tapped folder.
     */
    private ImageMainFragment mParentFragment;
    /**
     * Loads row thumbnails; released in onDestroy.
     */
    private BitmapUtil mBitmapUtil = new BitmapUtil();

    public ImageFragment(ImageMainFragment parentFragment) {
        this.mParentFragment = parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment, container, false);
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    private void initView() {
        mImageAdapter = new NetworkFileAdapter();
        mImageListView.setAdapter(mImageAdapter);

        // Passes the phone's root, with MediaType.IMAGE, to syncNetworkFileHttp to get the folder rows
        // shown here.
        updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.IMAGE,
                PhoneNetworkFileUtil.getPhoneFile()));
    }

    /**
     * The grid is handed this row's NetworkFile object itself and lists that folder's images.
     */
    @OnItemClick(R.id.image_list)
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        NetworkFile networkFile = mImageArray.get(pos);
        // 进入该文件夹的图片网格
        mParentFragment.replaceFragment(new ImageGridFragment(mParentFragment, networkFile));
    }

    private void updateUI(List<NetworkFile> array) {
        // Skips the copy when array is the backing list itself: updateUI() passes mImageArray, and
        // clear() would empty the source before addAll, leaving the list blank. The adapter is
        // notified either way.
        if (!array.equals(mImageArray)) {
            mImageArray.clear();
            mImageArray.addAll(array);
        }
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws with the current data, so every row recounts its selected children.
     */
    public void updateUI() {
        updateUI(mImageArray);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the thumbnails loaded by this fragment's BitmapUtil once the fragment is
        // destroyed.
        mBitmapUtil.recycle();
    }

    private class NetworkFileAdapter extends BaseAdapter {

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
        public View getView(int position, View contentView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A new row is inflated and injected only when no recycled view is offered; a recycled
            // row reuses the holder stored in its tag.
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = View.inflate(getActivity(), R.layout.image_list_item, null);
                ViewUtils.inject(holder, contentView);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            // Holders move between rows as views are recycled, so the position is reset on every
            // bind; the click handlers read it to find their folder.
            holder.setPosition(position);

            NetworkFile networkFile = mImageArray.get(position);
            holder.fileLogo.setTag(networkFile.getUrl());
            mBitmapUtil.display(getActivity(), holder.fileLogo, networkFile.getUrl());
            holder.fileName.setText(networkFile.getFileName());
            holder.fileSize.setText(networkFile.getSize() + "张");

            // The folder's images are fetched again on every bind so that the selected count is
            // current.
            List<NetworkFile> childNetworkFile = PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.IMAGE, networkFile);

            // Three cases: nothing selected clears the checkbox and hides the count; some
            // selected, e.g. 3 of 5, shows select_num with 3; all selected, 5 of 5, shows
            // select_all_num with 5. An empty folder gives 0 and takes the first case.
            int selectNum = selectNum(networkFile, childNetworkFile);
            if (selectNum > 0) {
                if (selectNum == childNetworkFile.size()) {
                    holder.fileNum.setText(String.format(ResUtil.getString(R.string.select_all_num), selectNum));
                } else {
                    holder.fileNum.setText(String.format(ResUtil.getString(R.string.select_num), selectNum));
                }
                holder.fileSelect.setChecked(true);
                holder.fileNum.setVisibility(View.VISIBLE);
            } else {
                holder.fileSelect.setChecked(false);
                holder.fileNum.setVisibility(View.GONE);
            }
            return contentView;
        }

        /**
         * Returns how many entries in childNetworkFile have isSelect() true, or 0 for an empty
         * list.
         */
        private int selectNum(NetworkFile parentNetworkFile, List<NetworkFile> childNetworkFile) {
            int selectNum = 0;
            for (NetworkFile networkFile : childNetworkFile) {
                if (networkFile.isSelect()) {
                    selectNum++;
                }
            }
            return selectNum;
        }

        /**
         * Holds the row's injected views; its click handlers are bound to this row's own views.
         */
        private class ViewHolder {
            @ViewInject(R.id.file_logo)
            public ImageView fileLogo; // 预览图片

            @ViewInject(R.id.file_name)
            public TextView fileName; // 文件名

            @ViewInject(R.id.file_size)
            public TextView fileSize; // 图片张数

            @ViewInject(R.id.file_num)
            public TextView fileNum; // 选择文件的个数

            @ViewInject(R.id.file_select)
            public CheckBox fileSelect; // 是否被选中

            @ViewInject(R.id.file_more)
            public ImageView fileMore; // 更多按钮

            private int position;

            public void setPosition(int position) {
                this.position = position;
            }

            /**
             * Flips the checkbox first, then runs the same handler as a direct checkbox click, so
             * both paths do identical bookkeeping.
             */
            @OnClick(R.id.image_list_item)
            public void onParentSelectClick(View view) {
                fileSelect.setChecked(!fileSelect.isChecked());
                onSelectClick(fileSelect);
            }

            @OnClick(R.id.file_select)
            public void onSelectClick(View view) {
                // The hosting activity must be an FUploadActivity; every cast below relies on it.
                MobclickAgent.onEvent(getActivity(), "event_fuploadimage_select_all");
                CheckBox checkBox = (CheckBox) view;

                // 文件夹全选时，同步设置其中所有图片的选中状态
                NetworkFile parentNetworkFile = mImageArray.get(position);
                // The folder's flag follows the checkbox. Every image in the folder is then set to
                // match and added to or removed from the activity's mUploadArray.
                parentNetworkFile.setSelect(fileSelect.isChecked());

                List<NetworkFile> selectFiles = PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.IMAGE, parentNetworkFile);
                if (checkBox.isChecked()) {
                    for (NetworkFile networkFile : selectFiles) {
                        networkFile.setSelect(true);
                    }
                    ((FUploadActivity) getActivity()).mUploadArray.addAll(selectFiles);
                } else {
                    for (NetworkFile networkFile : selectFiles) {
                        networkFile.setSelect(false);
                    }
                    ((FUploadActivity) getActivity()).mUploadArray.removeAll(selectFiles);
                }

                // This is the total across all folders and the grid, not just this folder. A
                // non-zero total shows the upload dialog, zero dismisses it, and the label shows
                // the total.
                int selectNum = ((FUploadActivity) getActivity()).mUploadArray.size();
                if (selectNum > 0) {
                    ((FUploadActivity) getActivity()).showDialog();
                } else {
                    ((FUploadActivity) getActivity()).dismissDialog();
                }
                ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num), selectNum));

                // Redraws every row so this folder's checkbox and count text reflect the new
                // flags.
                notifyDataSetChanged();
            }

        }

    }

}
