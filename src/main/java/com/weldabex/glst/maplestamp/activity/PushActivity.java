/*
 * Handles a notification tap. It parses the "PUSH_DATA" extra as JSON and stores alertTitle,
 * alertBody and customLink in AppDataManager. If no pages are open (page length 0), it starts
 * IntroActivity. Otherwise it runs getPushMessages() in the previous view's web view. Either way
 * it then calls stampView.dismissPushActivity(). Missing or malformed JSON fields raise
 * JSONException, which just finishes this activity.
 */
package com.weldabex.glst.maplestamp.activity;

import android.content.Intent;
import android.os.Bundle;

import com.weldabex.glst.maplestamp.manager.AppDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends StampActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String pushData = intent.getStringExtra("PUSH_DATA");

        try {
            // The page length is read before parsing and decides which path runs.
            int length = AppDataManager.getInstance().getPageLength();
            JSONObject obj = new JSONObject(pushData);
            AppDataManager.getInstance().putData("alertTitle", obj.getString("alertTitle"));
            AppDataManager.getInstance().putData("alertBody", obj.getString("alertBody"));
            AppDataManager.getInstance().putData("customLink", obj.getString("customLink"));

            if (length == 0) {
                Intent introIntent = new Intent(PushActivity.this, IntroActivity.class);
                startActivity(introIntent);
                stampView.dismissPushActivity();
            }
            else {
                AppDataManager.getInstance().getPrevView()._webView.loadUrl("javascript:getPushMessages();");
                stampView.dismissPushActivity();
            }
        }
        catch (JSONException e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // stampView.onFinish() is called before the superclass teardown.
        stampView.onFinish();
        super.onDestroy();
    }
}
