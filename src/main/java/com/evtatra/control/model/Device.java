/*
 * Holds one device entry as a numeric type plus company, device name and MAC address strings, each
 * set through its own setter.
 */
package com.evtatra.control.model;

/**
 * A device entry read by ParseUtil.parseDevices.
 */
public class Device {
    private int type;
    private String company;
    private String device;
    private String mac;

    public void setType(int type) {
        this.type = type;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
