/*
 * Shows the bound PC's disks in a grid, with a fixed upload entry first, and opens the upload
 * screen or a disk browser for the tapped entry. On creation initView builds the upload entry and
 * the adapter, then syncNetFileHttp checks the connection and the PC binding before queryDisk asks
 * for the disk list. A successful reply goes through updateUI into mFileArrays, which is the list
 * the adapter reads. Tapping a disk goes through switchDisk, which sends a switch request and
 * opens FDownloadActivity with the entry and the disk string only on an "ok" reply. The isSwitch
 * flag allows one switch request in flight at a time.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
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
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ParseUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.fhome)
public class FHomeActivity extends BaseActivity {

    @ViewInject(R.id.fhome_grid)
    private GridView mDiskGrid;

    @ViewInject(R.id.header_title)
    private TextView mTitle;

    /**
     * True while a switch request is pending; set in switchDisk and cleared in both callbacks, so
     * taps made meanwhile are ignored.
     */
    private boolean isSwitch = false;

    /**
     * Backing list for the grid: the upload entry at index 0, then the parsed disks. Positions
     * here match grid positions.
     */
    private List<NetworkFile> mFileArrays;

    private NetworkFileAdapter mFileAdapter;

    /**
     * Synthetic entry that stands for the upload action rather than a disk; onItemClick recognises
     * it by equals.
     */
    private NetworkFile mUploadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before initView, which reads mTitle and mDiskGrid; without it both
        // fields are still null.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mTitle.setText(R.string.my_pc);

        mUploadFile = new NetworkFile();
        // the size field carries the drawable resource shown as the grid icon
        mUploadFile.setSize((long) R.drawable.click_image);
        mUploadFile.setFileName(ResUtil.getString(R.string.upload_pc));
        mUploadFile.setNickName(ResUtil.getString(R.string.upload_pc));

        mFileArrays = new ArrayList<NetworkFile>();
        mFileAdapter = new NetworkFileAdapter();
        // The adapter starts on an empty list, so the grid shows nothing, not even the upload
        // entry, until a disk query succeeds.
        mDiskGrid.setAdapter(mFileAdapter);

        // Runs once per creation, so the disk list is not refreshed while this activity stays
        // alive.
        syncNetFileHttp();
    }

    @OnClick(R.id.frame_header_return)
    private void returnClick(View view) {
        finish();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    @OnItemClick(R.id.fhome_grid)
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The grid position indexes mFileArrays directly, because the adapter serves that list in
        // order.
        final NetworkFile networkFile = mFileArrays.get(position);
        if (networkFile.equals(mUploadFile)) {
            MobclickAgent.onEvent(getApplicationContext(),
                    "event_fhome_file_update");
            Intent it = new Intent(FHomeActivity.this, FUploadActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_right, R.anim.out_left);
        } else {
            // The nickname check only picks the analytics event; both branches switch disks.
            if (ResUtil.getString(R.string.disk_table).equals(
                    networkFile.getNickName())) {
                MobclickAgent.onEvent(getApplicationContext(),
                        "event_fhome_table");
            } else {
                MobclickAgent
                        .onEvent(getApplicationContext(), "event_fhome_disk");
            }
            switchDisk(networkFile);
        }
    }

    public void switchDisk(final NetworkFile networkFile) {
        // A second tap while a request is pending does nothing, and gives the user no message.
        if (!isSwitch) {
            isSwitch = true;
            String targetDisk;
            if (ResUtil.getString(R.string.disk_table).equals(
                    networkFile.getNickName())) {
                // For the table entry the drive is read from the path: the fixed prefix plus a
                // separator is removed, and the first two characters are kept. For example,
                // prefix/C:\Users becomes "C:" and then "C:\".
                targetDisk = networkFile
                        .getFilePath().replace("\u6211\u7684\u7535\u8111" + File.separator, "")
                        .substring(0, "C:".length()) + "\\";
            } else {
                // For other entries the file name is used as the drive, so "D:" becomes "D:\".
                targetDisk = networkFile.getFileName() + "\\";
            }

            // A final copy is needed so the anonymous callback can capture the computed drive
            // string.
            final String disk = targetDisk;
            CmdUtil.l_webdav_switchDisk(disk, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException error, String msg) {
                    isSwitch = false;
                    UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject resultJson = new JSONObject(responseInfo.result);
                        // Only "ok" opens the browser. "No_Permission" shows a dialog, and any
                        // other result does nothing.
                        if (resultJson.getString("result").equals("ok")) {
                            startFDownloadActivity(networkFile, disk);
                        } else if (resultJson.getString("result")
                                .equals("No_Permission")) {
                            UIUtil.showNoAuthDialog(FHomeActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached even after a JSON parse error, because the catch block does not
                    // return, so a bad reply still releases the guard.
                    isSwitch = false;
                }

            });
        }
    }

    /**
     * The receiving screen gets both the tapped entry and the exact drive string sent to the
     * switch request, under the keys "NetworkFile" and "switch_disk".
     */
    public void startFDownloadActivity(NetworkFile networkFile, String disk) {
        Intent it = new Intent(FHomeActivity.this, FDownloadActivity.class);
        it.putExtra("NetworkFile", networkFile);
        it.putExtra("switch_disk", disk);
        startActivity(it);
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    public void queryDisk() {
        CmdUtil.l_webdav_queryDisk(new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                UIUtil.toast(getApplicationContext(), R.string.network_impassability);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String result = jsonObject.getString("result");
                    // The "ok" reply must carry a "disk" array; if that key is missing,
                    // JSONException is thrown and the grid stays as it was.
                    if ("ok".equals(result)) {
                        List<NetworkFile> networkFiles = ParseUtil.parseToNetworkFiles(jsonObject
                                .getJSONArray("disk"));
                        updateUI(networkFiles);
                    } else if ("No_Permission".equals(result)) {
                        UIUtil.showNoAuthDialog(FHomeActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void syncNetFileHttp() {
        // The disk query is sent only when there is a connection and a bound PC. Otherwise one
        // toast explains which of the two is missing.
        if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
            if (AppConfig.instance().isBindLocPC()) {
                queryDisk();
            } else {
                UIUtil.toast(this, R.string.register_bind_loc);
            }

        } else {
            UIUtil.toast(this, R.string.network_impassability);
        }

    }

    private void updateUI(List<NetworkFile> networkFiles) {
        mFileArrays.clear();
        // The upload entry is added back on every refresh, which keeps it first and present
        // exactly once.
        mFileArrays.add(mUploadFile);
        mFileArrays.addAll(networkFiles);
        mFileAdapter.notifyDataSetChanged();
    }

    private class NetworkFileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFileArrays.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileArrays.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, since the entries have no stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder = null;
            // Rows are recycled: a new row is inflated only when the grid has none to reuse, and
            // the holder kept in its tag saves repeated view lookups.
            if (convertView == null) {
                viewholder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(),
                        R.layout.cf_home_list_item, null);
                ViewUtils.inject(viewholder, convertView);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            NetworkFile networkFile = mFileArrays.get(position);
            // The size field is read as a drawable resource id for every entry, disks included,
            // and then narrowed to int.
            viewholder.fileLogo.setBackgroundResource((int) networkFile
                    .getSize());
            viewholder.fileName.setText(networkFile.getNickName());
            return convertView;
        }

        public class ViewHolder {
            @ViewInject(R.id.logo)
            public ImageView fileLogo;
            @ViewInject(R.id.name)
            public TextView fileName;
        }

    }

}
