/*
 * Shows the PC passed in the host extra and, when the user confirms, sends an auth request stamped
 * with the current time. An HTTP failure, a state other than success, or a reply that cannot be
 * parsed only shows a toast and leaves this screen open. Declining simply closes the screen with a
 * slide-out animation.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.UIUtil;

import org.json.JSONObject;

/**
 * Asks the PC given in the "host" extra for control; once it agrees, the PC is saved as authorised
 * and becomes the current one.
 */
@ContentView(R.layout.apply)
public class ApplyActivity extends BaseActivity {
    @ViewInject(R.id.apply_host_name)
    private TextView mHostName;

    private Host mHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // The extra must be present; a missing host leaves mHost null, and the next line throws.
        mHost = getIntent().getParcelableExtra("host");
        mHostName.setText(mHost.getName());
    }

    @OnClick(R.id.apply_yes)
    public void applyClick(View v) {
        // The last argument is the current time in seconds, obtained by integer division; for
        // example, 12345678 ms becomes 12345.
        CmdUtil.l_applyAuth(new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                UIUtil.toast(getApplicationContext(), R.string.apply_auth_fail);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // Expects a body shaped like {"result":{"state":"success"}}. A missing key or
                    // a non-JSON body throws into the catch below and is reported as an auth
                    // failure.
                    String state = new JSONObject(responseInfo.result).getJSONObject("result").getString("state");
                    if ("success".equals(state)) {
                        mHost.setAuth(true);
                        AuthUtil.updateDBAuthHost(mHost);
                        AppConfig.instance().getPhone().setCurHost(mHost);
                        UIUtil.toast(getApplicationContext(), R.string.agree_control);
                        Intent it = new Intent(getApplicationContext(), WHomeActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing home screen instance and
                        // drops the activities above it, instead of stacking a new home screen.
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(it);
                        finish();
                    } else {
                        UIUtil.toast(getApplicationContext(), R.string.no_agree_control);
                    }
                } catch (Exception e) {
                    UIUtil.toast(getApplicationContext(), R.string.apply_auth_fail);
                }
            }
        }, System.currentTimeMillis() / 1000);
    }

    @OnClick(R.id.apply_no)
    public void cancelClick(View v) {
        finish();
        // Called after finish() so the exit animation applies to this activity: the screen below
        // stays still while this one slides out to the right.
        overridePendingTransition(R.anim.no_change, R.anim.out_right);
    }
}
