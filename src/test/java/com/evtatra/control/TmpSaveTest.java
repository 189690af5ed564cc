package com.evtatra.control;

import android.os.Bundle;
import com.evtatra.control.ui.FUploadActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpSaveTest {
    @Rule public StandIns standIns = new StandIns();
    @Test
    public void save() {
        StandIns.onPcWifi();
        Robolectric.buildActivity(FUploadActivity.class).setup().recreate();
    }
}
