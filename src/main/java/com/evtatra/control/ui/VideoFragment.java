/*
 * Lists the phone's video files, each with a checkbox, and feeds the choices into the hosting
 * FUploadActivity, which it must be because every click casts getActivity() to it. On view
 * creation initView prepares PhoneNetworkFileUtil for VIDEO, syncs it against getSDFile() and
 * copies the result into mVideoArray, the list the inner adapter reads. Each checkbox change
 * updates the NetworkFile, adds it to or removes it from the activity's mUploadArray, shows or
 * dismisses the activity's dialog and rewrites its upload count.
 */
package com.evtatra.control.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.utils.PhoneNetworkFileUtil;
import com.evtatra.control.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends Fragment {
    /**
     * Created in the constructor so the adapter sees an empty list rather than null before data
     * arrives.
     */
    private List<NetworkFile> mVideoArray;
    private NetworkFileAdapter mVideoAdapter;

    @ViewInject(R.id.video_list)
    private ListView mVideoListView;

    public VideoFragment() {
        mVideoArray = new ArrayList<NetworkFile>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_fragment, container, false);
        // Binds the @ViewInject field against the inflated view; initView needs mVideoListView.
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    private void initView() {
        PhoneNetworkFileUtil.initNetworkFileMap(getActivity(), PhoneNetworkFileUtil.MediaType.VIDEO);
        mVideoAdapter = new NetworkFileAdapter();
        mVideoListView.setAdapter(mVideoAdapter);
        // The list is returned directly and applied at once.
        updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.VIDEO,
                PhoneNetworkFileUtil.getSDFile()));
    }

    private void updateUI(List<NetworkFile> fileList) {
        // Guards the case where fileList is mVideoArray itself: clearing first would empty the
        // source, and addAll would then add nothing.
        if (!fileList.equals(mVideoArray)) {
            mVideoArray.clear();
            mVideoArray.addAll(fileList);
        }
        mVideoAdapter.notifyDataSetChanged();
    }

    /**
     * Passes mVideoArray itself, so the guard skips the copy and only a redraw happens, as after
     * selection changes.
     */
    public void updateUI() {
        updateUI(mVideoArray);
    }

    private class NetworkFileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mVideoArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mVideoArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id is not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder pattern: a new row view is inflated and bound once, and recycled ones
            // reuse their tagged holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.video_list_item, null);
                // Binds the holder's fields and its @OnClick methods to this row view.
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Must be reset on every bind, since a recycled row view moves to another item and the
            // click handlers read position.
            holder.setPosition(position);
            NetworkFile networkFile = mVideoArray.get(position);
            holder.fileLogo.setImageResource(R.drawable.video);
            holder.fileName.setText(networkFile.getFileName());
            holder.fileSelect.setChecked(networkFile.isSelect());
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.file_logo)
            public ImageView fileLogo;
            @ViewInject(R.id.file_name)
            public TextView fileName;
            @ViewInject(R.id.file_select)
            public CheckBox fileSelect;

            /**
             * Index into mVideoArray of the row this holder currently shows.
             */
            private int position;

            public void setPosition(int position) {
                this.position = position;
            }

            @OnClick(R.id.parent_container)
            public void onParentSelectClick(View view) {
                // Toggles the checkbox first, so onSelectClick reads the new state just as if the
                // checkbox itself had been tapped.
                fileSelect.setChecked(!fileSelect.isChecked());
                onSelectClick(fileSelect);
            }

            @OnClick(R.id.file_select)
            public void onSelectClick(View view) {
                MobclickAgent.onEvent(getActivity(), "event_fupload_video_select");
                NetworkFile networkFile = mVideoArray.get(position);
                // The checkbox state leads and the model follows it.
                networkFile.setSelect(fileSelect.isChecked());

                // Adding on check and removing on uncheck keep mUploadArray in step with the
                // select flags; remove relies on NetworkFile equality.
                if (networkFile.isSelect()) {
                    ((FUploadActivity) getActivity()).mUploadArray.add(networkFile);
                } else {
                    ((FUploadActivity) getActivity()).mUploadArray.remove(networkFile);
                }
                int selectNum = ((FUploadActivity) getActivity()).mUploadArray.size();
                // The dialog stays up while at least one file is chosen; going from 1 selection to
                // 0 dismisses it.
                if (selectNum > 0) {
                    ((FUploadActivity) getActivity()).showDialog();
                } else {
                    ((FUploadActivity) getActivity()).dismissDialog();
                }
                ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num),
                        selectNum));
                // Redraws rows so every checkbox matches its model's select flag.
                notifyDataSetChanged();
            }
        }
    }
}
