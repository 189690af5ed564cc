/*
 * Declares an empty activity whose behaviour all comes from BaseActivity.
 */
package com.evtatra.control.ui;

public class SAboutActviity extends BaseActivity {

}
