/*
 * Phone subtype that adds a black flag, upload and download speed values, and a field-by-field
 * copy.
 */
package com.evtatra.control.model;

public class OrdinaryPhone extends Phone {

    private boolean isBlack;

    private int uploadSpeed;

    private int downloadSpeed;

    public boolean isBlack() {
        return isBlack;
    }

    public void setBlack(boolean isBlack) {
        this.isBlack = isBlack;
    }

    public int getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(int uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public int getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(int downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    @Override
    public OrdinaryPhone clone() {
        OrdinaryPhone ordinaryPhone = new OrdinaryPhone();
        ordinaryPhone.setId(this.getId());
        ordinaryPhone.setName(this.getName());
        ordinaryPhone.setMac(this.getMac());
        ordinaryPhone.setPhoneId(this.getPhoneId());
        ordinaryPhone.setBlack(this.isBlack());
        ordinaryPhone.setUploadSpeed(this.getUploadSpeed());
        ordinaryPhone.setDownloadSpeed(this.getDownloadSpeed());

        return ordinaryPhone;
    }


}
