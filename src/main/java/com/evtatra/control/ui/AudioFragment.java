/*
 * Shows the phone's audio files in a checkable list and keeps the host FUploadActivity's upload
 * list, dialog and count label in step with every tick. initView prepares the audio entries and
 * then fills mAudioArray from syncNetworkFileHttp for the AUDIO type and getSDFile(). The adapter
 * reads that same list, so it may only change on the UI thread, before notifyDataSetChanged. Every
 * click casts the activity to FUploadActivity, so this fragment only works inside that activity.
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

/**
 * Lists local audio files and adds or removes the user's picks in the hosting FUploadActivity's
 * upload list.
 */
public class AudioFragment extends Fragment {
    private List<NetworkFile> mAudioArray;
    private NetworkFileAdapter mAudioAdapter;

    @ViewInject(R.id.audio_list)
    private ListView mAudioListView;

    /**
     * The list is created once here and is only ever cleared and refilled, never replaced, because
     * the adapter reads this same instance.
     */
    public AudioFragment() {
        mAudioArray = new ArrayList<NetworkFile>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_fragment, container, false);
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    private void initView() {
        PhoneNetworkFileUtil.initNetworkFileMap(getActivity(), PhoneNetworkFileUtil.MediaType.AUDIO);
        mAudioAdapter = new NetworkFileAdapter();
        mAudioListView.setAdapter(mAudioAdapter);
        updateUI(PhoneNetworkFileUtil.syncNetworkFileHttp(PhoneNetworkFileUtil.MediaType.AUDIO,
                PhoneNetworkFileUtil.getSDFile()));
    }

    private void updateUI(List<NetworkFile> fileList) {
        // List.equals compares entries through NetworkFile.equals, that is by path and name only.
        // A fresh list naming the same files therefore leaves the current objects and their ticks
        // untouched. Passing mAudioArray itself always compares equal, which keeps clear() from
        // emptying the source of addAll.
        if (!fileList.equals(mAudioArray)) {
            mAudioArray.clear();
            mAudioArray.addAll(fileList);
        }
        mAudioAdapter.notifyDataSetChanged();
    }

    /**
     * Reuses mAudioArray, so the equality check above always passes and this call only redraws the
     * rows.
     */
    public void updateUI() {
        updateUI(mAudioArray);
    }

    private class NetworkFileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAudioArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mAudioArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row is inflated and injected only when no old view is
            // offered, and its holder is kept in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.audio_list_item, null);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position must be reset on every bind, because a recycled row's click handlers
            // look up mAudioArray by this index.
            holder.setPosition(position);
            NetworkFile networkFile = mAudioArray.get(position);
            holder.fileLogo.setImageResource(R.drawable.audio);
            holder.fileName.setText(networkFile.getFileName());
            // The box is set from the model on every bind, so a recycled row does not keep the
            // previous file's tick.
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

            private int position;

            public void setPosition(int position) {
                this.position = position;
            }

            @OnClick(R.id.parent_container)
            public void onParentSelectClick(View view) {
                // A tap anywhere on the row flips the box and then runs the same path as a tap on
                // the box itself.
                fileSelect.setChecked(!fileSelect.isChecked());
                onSelectClick(fileSelect);
            }

            @OnClick(R.id.file_select)
            public void onSelectClick(View view) {
                MobclickAgent.onEvent(getActivity(), "event_fupload_audio_select");
                NetworkFile networkFile = mAudioArray.get(position);
                // The box has already toggled when the click fires, so its new state is copied
                // into the model.
                networkFile.setSelect(fileSelect.isChecked());

                // Removal goes through NetworkFile.equals, so it matches an entry by path and name
                // even if the upload list holds a different instance.
                if (networkFile.isSelect()) {
                    ((FUploadActivity) getActivity()).mUploadArray.add(networkFile);
                } else {
                    ((FUploadActivity) getActivity()).mUploadArray.remove(networkFile);
                }
                int selectNum = ((FUploadActivity) getActivity()).mUploadArray.size();
                // The count is the size of the whole upload list, not just the ticks in this list.
                // The dialog shows while at least one file is picked and is dismissed at zero.
                if (selectNum > 0) {
                    ((FUploadActivity) getActivity()).showDialog();
                } else {
                    ((FUploadActivity) getActivity()).dismissDialog();
                }
                ((FUploadActivity) getActivity()).mUploadFile.setText(String.format(ResUtil.getString(R.string.upload_num),
                        selectNum));
                // Redraws every row so that the model's new select flags reach each visible box.
                notifyDataSetChanged();
            }
        }
    }
}
