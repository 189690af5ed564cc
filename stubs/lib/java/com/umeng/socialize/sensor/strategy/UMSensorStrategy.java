package com.umeng.socialize.sensor.strategy;

/**
 * Stand-in for Umeng shake (com.umeng.socialize.sensor): told when the phone was shaken.
 */
public abstract class UMSensorStrategy {
    public abstract void shakeComplete();
}
