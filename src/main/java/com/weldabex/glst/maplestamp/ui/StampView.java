/*
 * A FrameLayout around one WebView with JavaScript and file access on. showPage loads a local file
 * and registers the view with AppDataManager; onFinish unregisters it and destroys the web view.
 */
package com.weldabex.glst.maplestamp.ui;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.weldabex.glst.maplestamp.ESLog;
import com.weldabex.glst.maplestamp.manager.AppDataManager;

/** Screen view: a web view that shows the cached web contents.
 */
public class StampView extends FrameLayout {
    public WebView _webView = null;

    public StampView(Activity activity) {
        super(activity);
        _webView = new WebView(activity);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the local file url in front and makes this view the open page; "none": no param, no option. */
    public void showPage(String url, String param, String option) {
        ESLog.d("showPage : " + url + " " + param + " " + option);
        _webView.loadUrl("file://" + url);
        // Moves the web view to the end of the child list, so it draws over any child added after
        // it, such as an intro image.
        _webView.bringToFront();
        AppDataManager.getInstance().addPage(this);
    }

    public void dismissPushActivity() {
        ((Activity) getContext()).finish();
    }

    public void onFinish() {
        // The view is removed before destroy, so getPrevView never returns a page whose web view
        // was destroyed.
        AppDataManager.getInstance().removePage(this);
        _webView.destroy();
    }
}
