/*
 * Lists the phones connected to the bound PC in swipe-to-reveal rows, with a header showing how
 * many are online. Each onResume re-queries through CmdUtil when there is a network connection and
 * the PC is bound. The offline, unbound and failed-request paths show an empty list with a count
 * of 0; a successful reply shows the parsed list. Open swipe rows are closed on taps on the home
 * container and before leaving through the blacklist button or the back key.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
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
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@ContentView(R.layout.junior)
public class JuniorActivity extends BaseActivity {
    @ViewInject(R.id.junior_list)
    private ListView mJuniorList;
    @ViewInject(R.id.header_title)
    private TextView mHeadTitle;
    @ViewInject(R.id.header_oper)
    private Button mHeadOper;

    private PhoneAdapter mPhoneAdapter;
    /**
     * The same list instance is shared with PhoneAdapter, so updateUI refills it in place.
     */
    private List<Phone> mPhoneArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mHeadTitle.setText(R.string.conn_manager);
        mHeadOper.setText(R.string.blacklist);

        mPhoneArray = new ArrayList<Phone>();
        mPhoneAdapter = new PhoneAdapter(this, mPhoneArray);
        mJuniorList.setAdapter(mPhoneAdapter);
        // Single mode keeps at most one row swiped open at a time.
        mPhoneAdapter.setMode(SwipeItemMangerImpl.Mode.Single);
    }

    @OnClick(R.id.header_return)
    public void returnClick(View v) {
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.out_right);
    }

    /**
     * Closes any open rows before opening the blacklist screen, so none are left open on return.
     */
    @OnClick(R.id.header_oper)
    public void blacklistClick(View v) {
        List<SwipeLayout> list = mPhoneAdapter.getOpenLayouts();
        if (list != null && list.size() > 0) {
            for (SwipeLayout swipeLayout : list) {
                swipeLayout.close();
            }
        }
        Intent it = new Intent(
                getApplicationContext(), BlacklistActivity.class);
        startActivity(it);
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    /**
     * Only closes open rows; with none open the tap does nothing.
     */
    @OnClick(R.id.home_container)
    private void homeContainerClick(View v) {
        List<SwipeLayout> list = mPhoneAdapter.getOpenLayouts();
        if (list != null && list.size() > 0) {
            for (SwipeLayout swipeLayout : list) {
                swipeLayout.close();
            }
            return;
        }
    }

    /**
     * Queries again on every resume, so the list is fresh after returning from the blacklist
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        queryNoBlackPhone();
    }

    private void queryNoBlackPhone() {
        NetworkUtil.getNetworkState();
        // Each failed precondition ends in an empty list and a toast explaining why; only the
        // connected and bound case sends a request.
        if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
            if(AppConfig.instance().isBindLocPC()) {
                CmdUtil.l_queryConnPhone(new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A failed request shows an empty list with a count of 0.
                        JuniorActivity.this.updateUI(null);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // Expects a reply shaped like
                            // {"result":{"state":"success","devList":[...]}}. A No_Permission
                            // state opens the no-auth dialog. Any other state, or a JSON error
                            // that is printed, leaves the list as it was.
                            JSONObject json = new JSONObject(responseInfo.result).getJSONObject("result");
                            String state = json.getString("state");
                            if ("success".equals(state)) {
                                JSONArray array = json.getJSONArray("devList");
                                if (array != null) {
                                    JuniorActivity.this.updateUI(ParseUtil.parseToNOBlackPhone(array));
                                }
                            } else if ("No_Permission".equals(state)) {
                                UIUtil.showNoAuthDialog(JuniorActivity.this);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                updateUI(null);
                UIUtil.toast(getApplicationContext(), R.string.register_bind_loc);
            }
        } else {
            updateUI(null);
            UIUtil.toast(getApplicationContext(), R.string.network_impassability);
        }
    }

    /**
     * Always clears first. Null means an empty list and a count of 0; otherwise the header shows
     * data.size(), e.g. 3 phones gives an online count of 3.
     */
    public void updateUI(List<Phone> data) {
        mPhoneArray.clear();
        if (data == null) {
            mHeadTitle.setText(String.format(ResUtil.getString(R.string.online_people_num), 0));
        } else {
            mHeadTitle.setText(String.format(ResUtil.getString(R.string.online_people_num), data.size()));
            mPhoneArray.addAll(data);
        }
        mPhoneAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the current rows without changing the data.
     */
    public void updateUI() {
        mPhoneAdapter.notifyDataSetChanged();
    }

    /**
     * The back key closes open rows and then leaves with the same slide-out animation as the
     * return button; returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<SwipeLayout> list = mPhoneAdapter.getOpenLayouts();
            if (list != null && list.size() > 0) {
                for (SwipeLayout swipeLayout : list) {
                    swipeLayout.close();
                }
            }
            finish();
            overridePendingTransition(R.anim.no_change, R.anim.out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
