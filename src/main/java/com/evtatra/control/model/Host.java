/*
 * Database-mapped host record in table "host" that can also be passed between Android components
 * as a Parcelable and sorted by hostId. Only hostId, name and auth are columns. The loading,
 * local-network and connected flags are transient and live only in memory, and the parcel carries
 * every field except loading. Equality, hashing and ordering all use hostId alone, so two hosts
 * with the same hostId but different names count as duplicates in sets and maps.
 */
package com.evtatra.control.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

@Table(name = "host")
public class Host extends DBEntity implements Parcelable, Comparable<Host> {
    @Column(column = "hostId")
    private int hostId;

    @Column(column = "name")
    private String name;

    @Column(column = "auth")
    private boolean isAuth;

    /**
     * Not parcelled, so a host rebuilt by CREATOR always has isLoading false.
     */
    @Transient
    private boolean isLoading;

    @Transient
    private boolean isLocalNetwork;

    @Transient
    private boolean isLineHost;// 表示是否已连线



    public int getHostId() {
        return hostId;
    }

    public void setHostId(int hostId) {
        this.hostId = hostId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAuth() {
        return isAuth;
    }

    public void setAuth(boolean isAuth) {
        this.isAuth = isAuth;
    }

    public boolean isLocalNetwork() {
        return isLocalNetwork;
    }

    public void setLocalNetwork(boolean isLocalNetwork) {
        this.isLocalNetwork = isLocalNetwork;
    }

    public boolean isLineHost() {
        return isLineHost;
    }

    public void setLineHost(boolean isLineHost) {
        this.isLineHost = isLineHost;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Exact class match, so subclasses are never equal; equality uses hostId alone, as does
        // hashCode.
        if (obj != null && obj.getClass() == Host.class) {
            Host host = (Host) obj;
            if (host.getHostId() == this.hostId) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return hostId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, hostId, name, then the flags as auth, line, local.
        // createFromParcel must read in this same order and index val the same way.
        dest.writeInt(getId());
        dest.writeInt(getHostId());
        dest.writeString(getName());

        boolean[] val = {isAuth,isLineHost,isLocalNetwork};
        dest.writeBooleanArray(val);

    }

    public static final Parcelable.Creator<Host> CREATOR = new Creator<Host>() {

        @Override
        public Host createFromParcel(Parcel source) {
            Host host = new Host();
            host.setId(source.readInt());
            host.setHostId(source.readInt());

            host.setName(source.readString());

            // The length must be 3 to match the written array, or readBooleanArray throws.
            boolean[] val = new boolean[3];
            source.readBooleanArray(val);

            host.setAuth(val[0]);
            host.setLineHost(val[1]);
            host.setLocalNetwork(val[2]);

            return host;
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }

    };

    @Override
    public int compareTo(Host other) {
        // The sign gives the order, for example hostId 3 against 7 yields -4, so 3 sorts first.
        return this.hostId - other.hostId;
    }
}
