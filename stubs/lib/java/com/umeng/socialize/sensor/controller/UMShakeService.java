/**
 * Stand-in for Umeng shake (com.umeng.socialize.sensor): listens to the accelerometer and reports
 * a shake when the acceleration passes twice gravity, at most once a second.
 */
package com.umeng.socialize.sensor.controller;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.umeng.socialize.sensor.strategy.UMSensorStrategy;

public class UMShakeService {
    private static final float SHAKE_THRESHOLD = 2 * SensorManager.GRAVITY_EARTH;
    private static final long SHAKE_GAP = 1000L;

    private SensorEventListener mListener;

    public void registerShake(Activity activity, final UMSensorStrategy strategy) {
        mListener = new SensorEventListener() {
            private long mLastShake = -SHAKE_GAP;

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                long now = SystemClock.uptimeMillis();
                if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - mLastShake >= SHAKE_GAP) {
                    mLastShake = now;
                    strategy.shakeComplete();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(mListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void unregisterShakeListener(Activity activity) {
        if (mListener != null) {
            ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mListener);
            mListener = null;
        }
    }
}
