/*
 * Entry activity with no layout: it starts analytics and the update check, then forwards to the
 * guide on first run or to the home screen otherwise, and finishes itself.
 */
package com.evtatra.control.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.evtatra.control.db.SPDao;
import com.evtatra.control.model.AppConfig;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUmeng();
        initGuideHome();
    }

    private void registerPhone() {

    }

    /**
     * 友盟相关
     */
    private void initUmeng() {
        //获取在线参数信息
        MobclickAgent.updateOnlineConfig(this);
        // Allows the update check on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
    }

    /**
     * 引导页
     */
    private void initGuideHome() {
        // On first run the guide is started and the first-install key is then written as false.
        if (AppConfig.instance().isFristApp()) {
            Intent it = new Intent(MainActivity.this, GuideActivity.class);
            startActivity(it);
            SPDao.getInstance().putValue("frist_install_app_key", false);
        }else {
            Intent it = new Intent(MainActivity.this, WHomeActivity.class);
            startActivity(it);
        }
        // Finishing here keeps this screen out of the back stack, so pressing back on the next
        // screen does not return here.
        finish();
    }
}
