/*
 * Activity screen that takes all its behaviour from BaseActivity.
 */
package com.evtatra.control.ui;

public class WContentActivity extends BaseActivity {
}
