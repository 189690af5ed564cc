/*
 * Sends shutdown, cancel-shutdown and display-lock commands to the bound PC, over the LAN through
 * the CmdUtil l_ calls or over the network through the e_ calls. A bottom dialog offers preset
 * delays. Each delay writes an absolute time into the shared mSetTime and hands it to shutdownPC.
 * Each command disables its button and leaves it disabled until its callback, success or failure,
 * enables it again. LAN replies are read from a "result" string, and network replies from a
 * numeric "code", where 1005 opens the authorisation dialog.
 */
package com.evtatra.control.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.SetTime;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote control shutdown.<br>
 * <br>
 * <p>Such as: LAN control, network control.</p>
 */
@ContentView(R.layout.cremote)
public class CShutdownActivity extends BaseActivity {
    @ViewInject(R.id.header_title) private TextView mTitle;//Page title.
    @ViewInject(R.id.cremote_shutdown_pc) private Button mShutdownPC;//Shutdown button.
    @ViewInject(R.id.cremote_shutdown_displayer) private Button mShutdownPCDisplayer;//Lock display button.

    private TextView mShutdownDisplayerContent;
    private Dialog mShutdownTimeDialog;//Shutdown time dialog.
    /**
     * Every delay button overwrites and reuses this one instance, so its value is always the time
     * of the latest pick.
     */
    private SetTime mSetTime = new SetTime();//shutdown setup time.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initView();
    }

    private void initView(){
        mTitle.setText(R.string.remote_shutdown);

        // The dialog is built here and built again on each shutdown click, so the dialog shown is
        // always the one created last.
        initShutdownTimeDialog();
    }

    /**
     * Create shutdown setup time dialog.
     */
    private void initShutdownTimeDialog(){
        View dialogView = View.inflate(this, R.layout.cremote_shutdown_time_dialog, null);
        mShutdownTimeDialog = new Dialog(this, R.style.AppThemeDialogNoTitleBar2);
        mShutdownTimeDialog.setContentView(dialogView);

        //Shutdown now.
        dialogView.findViewById(R.id.immediately_shutdown).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown_now");
                // The PC-side clock value for the current phone time plus 10*1000 = 10,000 ms, so
                // "now" means ten seconds ahead on the PC.
                mSetTime.setTime(AppConfig.instance().getPCTime(System.currentTimeMillis())+10*1000);
                // The dialog closes before the request starts; shutdownPC only queues an
                // asynchronous call.
                mShutdownTimeDialog.dismiss();
                shutdownPC(mSetTime, R.string.shutdown_pc_success_now);
            }
        });

        //Shut down in half an hour.
        dialogView.findViewById(R.id.half_hour_shutdown).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown_30");
                // 30*60*1000 = 1,800,000 ms added to the PC time, i.e. thirty minutes ahead.
                mSetTime.setTime(AppConfig.instance().getPCTime(System.currentTimeMillis())+30*60*1000);
                mShutdownTimeDialog.dismiss();
                shutdownPC(mSetTime, R.string.shutdown_pc_success_30m);
            }
        });

        //Shut down in an hour.
        dialogView.findViewById(R.id.one_hour_shutdown).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown_60");
                // 60*60*1000 = 3,600,000 ms, one hour; the product is computed in int and stays
                // far below the int limit.
                mSetTime.setTime(AppConfig.instance().getPCTime(System.currentTimeMillis())+60*60*1000);
                mShutdownTimeDialog.dismiss();
                shutdownPC(mSetTime, R.string.shutdown_pc_success_60m);
            }
        });

        //Shut down in two hours.
        dialogView.findViewById(R.id.two_hour_shutdown).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown_120");
                // 120*60*1000 = 7,200,000 ms, two hours; still well inside the int range before it
                // is added.
                mSetTime.setTime(AppConfig.instance().getPCTime(System.currentTimeMillis())+120*60*1000);
                mShutdownTimeDialog.dismiss();
                shutdownPC(mSetTime, R.string.shutdown_pc_success_120m);
            }
        });

        //Cancel shutdown.
        dialogView.findViewById(R.id.cancel_shutdown).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown_cancel");

                //Cancel shutdown.
                cancelShutdownPC();
                // The cancel request is asynchronous, so the dialog closes at once rather than
                // waiting for the reply.
                mShutdownTimeDialog.dismiss();
            }
        });

        //Cancel dialog.
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown_dg_cl");
                mShutdownTimeDialog.dismiss();
            }
        });

        // Placement and animation are set on the window of the dialog built in this call, before
        // it is first shown.
        Window window = mShutdownTimeDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);//Set the 'BOTTOM' to the bottom of the dialog window, here is to pop up the bottom.
        window.setWindowAnimations(R.style.dialog_anim_style);//Animation.
    }

    @OnClick(R.id.header_back)
    private void returnClick(View view){
        finish();
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    @OnClick(R.id.cremote_shutdown_pc)
    private void shutdownPCClick(View view){
        MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_shutdown");

        // The dialog is rebuilt before each show, replacing the instance and listeners created
        // earlier.
        initShutdownTimeDialog();
        mShutdownTimeDialog.show();
    }

    @OnClick(R.id.cremote_shutdown_displayer)
    private void shutdownPCDisplayerClick(View view){
        MobclickAgent.onEvent(getApplicationContext(), "event_cshutdown_displayer");
        shutdownPCDisplayer();
    }

    /**
     * Set shutdown time.
     * @param setTime Shutdown time.
     * @param resId Message shown when the shutdown time was set.
     */
    private void shutdownPC(SetTime setTime, final int resId){
        // With no connection nothing is sent and no button is disabled; only the toast appears.
        if(NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT){
            // LAN binding is checked first, so a PC bound both ways is always reached over the
            // LAN. Unlike the network branch, this one does not also require isLinePC.
            if(AppConfig.instance().isBindLocPC()){
                // Disabled until a callback runs, so a second tap cannot send a duplicate shutdown
                // time.
                mShutdownPC.setEnabled(false);
                //LAN control.
                CmdUtil.l_setShutdownTime(new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException e, String arg1) {
                        mShutdownPC.setEnabled(true);

                        UIUtil.toast(getApplicationContext(), R.string.shutdown_pc_fail);
                    }

                    public void onSuccess(ResponseInfo<String> info) {
                        // The button is enabled before parsing, so a malformed reply that throws
                        // JSONException still leaves it usable.
                        mShutdownPC.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(info.result);
                            String result = json.getString("result");
                            // "ok" and "fail" match in any letter case, but "No_Permission" must
                            // match exactly. Any other result shows nothing.
                            if("ok".equalsIgnoreCase(result)){
                                UIUtil.toast(getApplicationContext(), resId);
                            }else if("fail".equalsIgnoreCase(result)){
                                UIUtil.toast(getApplicationContext(), R.string.shutdown_pc_fail);
                            }else if("No_Permission".equals(result)){
                                UIUtil.showNoAuthDialog(CShutdownActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, setTime.getTimeSecond());
            }else if(AppConfig.instance().isBindRemotePC() && AppConfig.instance().isLinePC()){
                //Network control.
                mShutdownPC.setEnabled(false);
                // The network variant also sends the text of resId, the same confirmation the LAN
                // branch toasts locally.
                CmdUtil.e_setShutdownTime(new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        mShutdownPC.setEnabled(true);
                        UIUtil.toast(getApplicationContext(), R.string.shutdown_pc_fail);
                    }

                    public void onSuccess(ResponseInfo<String> info) {
                        mShutdownPC.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(info.result);
                            // Only code 1005 is acted on; every other code, success included,
                            // gives no feedback here. A missing "code" throws and is only logged.
                            if (json.getInt("code") == 1005) {
                                UIUtil.showNoAuthDialog(CShutdownActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, setTime.getTimeSecond(), ResUtil.getString(resId));
            }else{
                // Reached when no LAN binding exists and the remote PC is unbound or not online.
                UIUtil.toast(this, R.string.register_bind);
            }
        }else{
            UIUtil.toast(CShutdownActivity.this, R.string.network_impassability);
        }
    }

    /**
     * Cancel shutdown.
     */
    private void cancelShutdownPC(){
        if(NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT){
            if(AppConfig.instance().isBindLocPC()){
                // Cancelling disables the shutdown button itself, since there is no separate
                // cancel button on this screen.
                mShutdownPC.setEnabled(false);
                //LAN control.
                CmdUtil.l_cancelShutdown(new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        mShutdownPC.setEnabled(true);
                        // A failed cancel reports a network problem, while a failed shutdown
                        // request reports shutdown_pc_fail.
                        UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                    }

                    public void onSuccess(ResponseInfo<String> info) {
                        mShutdownPC.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(info.result);

                            // getString throws JSONException when "result" is missing; the button
                            // was already enabled on the line above.
                            String result = json.getString("result");
                            if("ok".equalsIgnoreCase(result)){
                                UIUtil.toast(getApplicationContext(), R.string.pc_cancel_shutdown);
                            }else if("fail".equalsIgnoreCase(result)){
                                UIUtil.toast(getApplicationContext(), R.string.shutdown_pc_fail);
                            }else if("No_Permission".equals(result)){
                                UIUtil.showNoAuthDialog(CShutdownActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else if(AppConfig.instance().isBindRemotePC() && AppConfig.instance().isLinePC()){
                //Network control.
                mShutdownPC.setEnabled(false);
                CmdUtil.e_cancelShutdown(new RequestCallBack<String>(){
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        mShutdownPC.setEnabled(true);
                        UIUtil.toast(getApplicationContext(), R.string.network_impassability);
                    }

                    public void onSuccess(ResponseInfo<String> info) {
                        mShutdownPC.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(info.result);
                            if(json.getInt("code")==1005){
                                UIUtil.showNoAuthDialog(CShutdownActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                UIUtil.toast(this, R.string.register_bind);
            }
        }else{
            UIUtil.toast(CShutdownActivity.this, R.string.network_impassability);
        }
    }

    /**
     * Lock displayer.
     */
    private void shutdownPCDisplayer(){
        if(NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT){
            // Display locking over the LAN also needs isLinePC, unlike shutdownPC and
            // cancelShutdownPC, which check only the LAN binding.
            if(AppConfig.instance().isBindLocPC() && AppConfig.instance().isLinePC()){
                // Only the display-lock button is disabled, so shutdown requests can still be sent
                // while a lock is pending.
                mShutdownPCDisplayer.setEnabled(false);
                //LAN control.
                CmdUtil.l_setLockPCDisplayer(new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        mShutdownPCDisplayer.setEnabled(true);
                        UIUtil.toast(getApplicationContext(), R.string.shutdown_displayer_fail);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        mShutdownPCDisplayer.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(info.result);
                            String result = json.getString("result");
                            // Here "ok" is compared case-sensitively, and there is no "fail"
                            // branch, so a failing lock result shows no toast.
                            if("ok".equals(result)){
                                UIUtil.toast(getApplicationContext(), R.string.shutdown_displayer_success);
                            }else if("No_Permission".equals(result)){
                                UIUtil.showNoAuthDialog(CShutdownActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else if(AppConfig.instance().isBindRemotePC() && AppConfig.instance().isLinePC()){
                //Network control.
                mShutdownPCDisplayer.setEnabled(false);
                CmdUtil.e_setLockPCDisplayer(new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        mShutdownPCDisplayer.setEnabled(true);
                        UIUtil.toast(getApplicationContext(), R.string.shutdown_displayer_fail);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        mShutdownPCDisplayer.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(info.result);
                            // As with shutdown, only 1005 leads to a visible reaction; a
                            // successful network lock shows no confirmation.
                            if(json.getInt("code")==1005){
                                UIUtil.showNoAuthDialog(CShutdownActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                // Neither path is usable, so the user is asked to bind a PC instead.
                UIUtil.toast(this, R.string.register_bind);
            }
        }else{
            UIUtil.toast(CShutdownActivity.this, R.string.network_impassability);
        }
    }
}
