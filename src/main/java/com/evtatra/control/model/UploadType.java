/*
 * Plain holder of an id, a support Fragment and a title, with no accessors.
 */
package com.evtatra.control.model;

import android.support.v4.app.Fragment;

public class UploadType {
    private int id;
    private Fragment fragment;
    private String title;
}
