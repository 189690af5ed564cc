/**
 * Stand-in for Umeng shake (com.umeng.socialize.sensor): told when the phone was shaken.
 */
package com.umeng.socialize.sensor.strategy;

public abstract class UMSensorStrategy {
    public abstract void shakeComplete();
}
