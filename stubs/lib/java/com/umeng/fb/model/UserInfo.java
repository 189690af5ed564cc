/**
 * Stand-in for Umeng feedback (com.umeng.fb): the user's contact details, by kind (e.g. "plain").
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
    private Map<String, String> mContact;

    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact;
    }
}
