package com.evtatra.control.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * A phone: the registered phone itself (only phoneId and name are stored) or a device connected
 * to the PC's Wi-Fi. curHost is the PC currently bound, kept in memory only.
 */
@Table(name = "phone")
public class Phone extends DBEntity {
    @Column(column = "phoneId")
    private int phoneId;// 服务器分配的uid

    @Column(column = "name")
    private String name;

    /**
     * mac, brand and curHost are not stored, so a Phone read from the database has them null until
     * they are set again.
     */
    @Transient
    private String mac;

    @Transient
    private String brand;// 品牌logo名

    /**
     * Set by ApplyActivity once the PC agrees to control; lost when the process ends.
     */
    @Transient
    private Host curHost;// 当前绑定的电脑

    public int getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(int phoneId) {
        this.phoneId = phoneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public Host getCurHost() {
        return curHost;
    }

    public void setCurHost(Host curHost) {
        this.curHost = curHost;
    }
}
