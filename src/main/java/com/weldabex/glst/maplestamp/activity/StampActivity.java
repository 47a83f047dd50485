/*
 * Creates a StampView in onCreate and makes it the whole content view, so subclasses can use
 * stampView only after super.onCreate has run.
 */
package com.weldabex.glst.maplestamp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.weldabex.glst.maplestamp.ui.StampView;

/** Base of the app's screens: holds the screen's StampView.
 */
public class StampActivity extends Activity {
    protected StampView stampView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stampView = new StampView(this);
        setContentView(stampView);
    }
}
