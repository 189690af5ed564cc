/*
 * Shows the images of one folder as a grid and lets the user pick single images for upload. The
 * folder arrives through the constructor; onCreateView binds the adapter and loads that folder's
 * images from PhoneNetworkFileUtil into mImageArray. Tapping a cell or its checkbox flips the
 * image's select flag and adds or removes it in the hosting FUploadActivity's mUploadArray. It
 * then updates the upload dialog and count label and redraws the grid. Each cell's checkbox and
 * mask are drawn from the model's flag, so the selection survives view recycling.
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
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.utils.BitmapUtil;
import com.evtatra.control.utils.PhoneNetworkFileUtil;
import com.evtatra.control.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes its parent and folder through the constructor, so it cannot be rebuilt through a
 * no-argument constructor; the annotation silences that lint check.
 */
@SuppressLint("ValidFragment")
public class ImageGridFragment extends Fragment {

    @ViewInject(R.id.image_grid_grid)
    private GridView mImageGridView;

    /**
     * Created in initView, so updateUI() must not be called before onCreateView.
     */
    private List<NetworkFile> mImageArray;
    private NetworkFileAdapter mImageAdapter;

    private ImageMainFragment mParentFragment;
    private BitmapUtil mBitmapUtil = new BitmapUtil();
    private NetworkFile mNetworkFile; // 选择的文件夹

    public ImageGridFragment(ImageMainFragment parentFragment, NetworkFile networkFile) {
        this.mParentFragment = parentFragment;
        this.mNetworkFile = networkFile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_grid_fragment, container, false);
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    /**
     * The tap lands on the cell, not on the box, so the checkbox is flipped by hand here and its
     * new state is copied into the model.
     */
    @OnItemClick(R.id.image_grid_grid)
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        MobclickAgent.onEvent(getActivity(), "event_fuploadimage_select_singl");
        CheckBox select = (CheckBox) view.findViewById(R.id.file_select);
        select.setChecked(!select.isChecked());
        NetworkFile networkFile = mImageArray.get(pos);
        networkFile.setSelect(select.isChecked());
        // Only this image is added or removed. The count below covers every selected image in the
        // activity; for example, 2 picked here plus 4 from a fully checked folder gives 6.
        if (networkFile.isSelect()) {
            ((FUploadActivity) getActivity()).mUploadArray.add(networkFile);
        } else {
            ((FUploadActivity) getActivity()).mUploadArray.remove(networkFile);
        }
        int selectNum = ((FUploadActivity) getActivity()).mUploadArray.size();
        if (selectNum > 0) {
            ((FUploadActivity) getActivity()).showDialog();
            ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num), selectNum));
        } else {
            ((FUploadActivity) getActivity()).dismissDialog();
            ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num), 0));
        }
        // Redraws so the tapped cell's mask follows the new flag.
        mImageAdapter.notifyDataSetChanged();
    }

    private void initView() {
        mImageArray = new ArrayList<NetworkFile>();
        mImageAdapter = new NetworkFileAdapter();
        mImageGridView.setAdapter(mImageAdapter);
        // The image loader pauses only during flings (pauseOnScroll false, pauseOnFling true), so
        // thumbnails keep loading on slow scrolls.
        mImageGridView.setOnScrollListener(new PauseOnScrollListener(BitmapUtil.getImageLoader(), false, true));

        // Loads only the pictures inside the chosen folder, with the same MediaType.IMAGE used by the
        // folder list.
        updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.IMAGE, mNetworkFile));
    }

    /**
     * The equality check keeps updateUI() from clearing the very list it passes in, which would
     * leave the grid empty.
     */
    private void updateUI(List<NetworkFile> array) {
        if (!array.equals(mImageArray)) {
            mImageArray.clear();
            mImageArray.addAll(array);
        }
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws cells from the model flags; the parent calls it while this grid is current.
     */
    public void updateUI() {
        updateUI(mImageArray);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
            // New cells are inflated only when there is no recycled view; a recycled cell reuses
            // the holder in its tag.
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = View.inflate(getActivity(), R.layout.image_grid_item, null);
                ViewUtils.inject(holder, contentView);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            holder.setPosition(position);

            NetworkFile networkFile = mImageArray.get(position);
            holder.fileLogo.setTag(networkFile.getUrl());
            mBitmapUtil.display(getActivity(), holder.fileLogo, networkFile.getUrl());
            // Checkbox and mask both come from isSelect(), so a recycled cell never keeps the
            // previous image's state.
            holder.fileSelect.setChecked(networkFile.isSelect());
            holder.fileMask.setVisibility(networkFile.isSelect() ? View.VISIBLE : View.GONE);
            return contentView;
        }

        private class ViewHolder {
            @ViewInject(R.id.file_logo)
            public ImageView fileLogo; // 预览图片

            @ViewInject(R.id.file_mask)
            public View fileMask; // 遮罩图片

            @ViewInject(R.id.file_select)
            public CheckBox fileSelect; // 是否被选中

            private int position;

            public void setPosition(int position) {
                this.position = position;
            }

            /**
             * The checkbox has already toggled itself when this runs, so its state is read as it
             * is, unlike onItemClick, which flips it.
             */
            @OnClick(R.id.file_select)
            public void onSelectClick(View view) {
                MobclickAgent.onEvent(getActivity(), "event_fuploadimage_select_singl");
                CheckBox checkBox = (CheckBox) view;
                NetworkFile networkFile = mImageArray.get(position);
                networkFile.setSelect(checkBox.isChecked());
                if (networkFile.isSelect()) {
                    ((FUploadActivity) getActivity()).mUploadArray.add(networkFile);
                } else {
                    ((FUploadActivity) getActivity()).mUploadArray.remove(networkFile);
                }
                // Same rule as onItemClick: the dialog is shown with the total while anything is
                // selected, and dismissed with 0 otherwise.
                int selectNum = ((FUploadActivity) getActivity()).mUploadArray.size();
                if (selectNum > 0) {
                    ((FUploadActivity) getActivity()).showDialog();
                    ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num), selectNum));
                } else {
                    ((FUploadActivity) getActivity()).dismissDialog();
                    ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num), 0));
                }
                // Redraws so this cell's mask matches its checkbox.
                mImageAdapter.notifyDataSetChanged();
            }

        }

    }
}
