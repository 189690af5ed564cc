/*
 * Shows the devices the bound PC reports as blocked, and fetches them again each time the screen
 * resumes. queryBlackPhone checks the network and the binding first, then asks the PC on the LAN.
 * Offline, unbound and failed requests clear the list through updateUI, which also switches
 * between the record and no-record views. The adapter is built over mPhoneArray, so updateUI
 * refills that same list in place and notifies it.
 */
package com.evtatra.control.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evtatra.control.R;
import com.evtatra.control.adapter.PhoneAdapter;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Phone;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ParseUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The blocked devices of the bound PC's Wi-Fi; a row's button unblocks one.
 */
@ContentView(R.layout.blacklist)
public class BlacklistActivity extends BaseActivity {
    @ViewInject(R.id.header_title)
    private TextView mHeadTitle;
    @ViewInject(R.id.black_list)
    private ListView mBlackList;
    @ViewInject(R.id.blacklist_record)
    private View mRecord;
    @ViewInject(R.id.blacklist_no_record)
    private View mNoRecord;

    /**
     * Holds mPhoneArray, so it sees every change updateUI makes to that list.
     */
    private PhoneAdapter mPhoneAdapter;
    /**
     * Shared with the adapter. updateUI changes this list in place rather than replacing it, or
     * the adapter would keep drawing the old one.
     */
    private List<Phone> mPhoneArray = new ArrayList<Phone>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields, so it must run before any of them is used below.
        ViewUtils.inject(this);
        mHeadTitle.setText(R.string.blacklist);
        mPhoneAdapter = new PhoneAdapter(this, mPhoneArray);
        mBlackList.setAdapter(mPhoneAdapter);
        // Single mode lets at most one row be swiped open at a time.
        mPhoneAdapter.setMode(SwipeItemMangerImpl.Mode.Single);
    }

    @OnClick(R.id.header_return)
    public void returnClick(View v) {
        finish();
        // Sets the closing animation pair for this finish, and must follow finish() to apply to
        // it.
        overridePendingTransition(R.anim.no_change, R.anim.out_right);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Querying here, not in onCreate, refreshes the list each time the screen comes back to
        // the front.
        queryBlackPhone();
    }

    private void queryBlackPhone() {
        // The offline and unbound cases both empty the list before the toast, so a list from an
        // earlier resume is not left on screen.
        if (NetworkUtil.getNetworkState() == NetworkUtil.NO_CONNECT) {
            updateUI(null);
            UIUtil.toast(getApplicationContext(), R.string.network_impassability);
        } else if (!AppConfig.instance().isBindLocPC()) {
            updateUI(null);
            UIUtil.toast(getApplicationContext(), R.string.register_bind_loc);
        } else {
            CmdUtil.l_queryConnPhone(new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    updateUI(null);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The body is expected as {"result":{"state":..., "devList":[...]}}. A
                        // missing key throws a JSONException, which is caught below.
                        JSONObject json = new JSONObject(responseInfo.result).getJSONObject("result");
                        String state = json.getString("state");
                        if ("success".equals(state)) {
                            updateUI(ParseUtil.parseToBlackPhone(json.getJSONArray("devList")));
                        } else if ("No_Permission".equals(state)) {
                            UIUtil.showNoAuthDialog(BlacklistActivity.this);
                        }
                    } catch (Exception e) {
                        // A malformed reply leaves the list unchanged.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A null argument means no data: the list is emptied and the no-record view is shown.
     */
    private void updateUI(List<Phone> data) {
        mPhoneArray.clear();
        if (data != null) {
            mPhoneArray.addAll(data);
        }
        // Exactly one of the two views is visible: the record view when any phone is listed, the
        // no-record view otherwise.
        mRecord.setVisibility(mPhoneArray.isEmpty() ? View.GONE : View.VISIBLE);
        mNoRecord.setVisibility(mPhoneArray.isEmpty() ? View.VISIBLE : View.GONE);
        mPhoneAdapter.notifyDataSetChanged();
    }
}
