/*
 * Feeds a data message to FireBaseMessagingService, takes the tap Intent out of the posted
 * notification's PendingIntent and starts PushActivity with it. The tests then check what
 * PushActivity does with and without an open StampView page.
 */
package com.weldabex.glst.maplestamp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.weldabex.glst.maplestamp.manager.AppDataManager;
import com.weldabex.glst.maplestamp.push.FireBaseMessagingService;
import com.weldabex.glst.maplestamp.ui.StampView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message delivered to the messaging service, through its notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void closeOpenPages() {
        // AppDataManager is a static singleton, so pages left by earlier tests would still count;
        // onFinish removes each one, which ends the loop.
        AppDataManager adm = AppDataManager.getInstance();
        while (adm.getPageLength() > 0) adm.getPrevView().onFinish();
    }

    private PushActivity tapPush() throws Exception {
        Bundle data = new Bundle();
        data.putString("alertTitle", "Stamp");
        data.putString("alertBody", "A new stamp");
        data.putString("customLink", "STAMP/main.html");
        // The Bundle's strings become the message's data map, and the service is called directly
        // rather than through Firebase delivery.
        Robolectric.buildService(FireBaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service always posts under ID 0, so a single notification is expected.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Stamp", notification.extras.getString(Notification.EXTRA_TITLE));
        // The Intent held by the PendingIntent, which a tap would start, carrying PUSH_DATA as
        // JSON text.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("STAMP/main.html", new JSONObject(tap.getStringExtra("PUSH_DATA")).getString("customLink"));
        return Robolectric.buildActivity(PushActivity.class, tap).setup().get();
    }

    @Test
    public void pushWithNoOpenPageStartsIntro() throws Exception {
        PushActivity push = tapPush();
        // With no page open, PushActivity starts IntroActivity and finishes.
        assertEquals(IntroActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        assertTrue(push.isFinishing());
    }

    @Test
    public void pushWithOpenPageRunsGetPushMessages() throws Exception {
        // showPage registers the view with AppDataManager, making it the page that getPrevView
        // returns.
        StampView page = new StampView(Robolectric.buildActivity(Activity.class).setup().get());
        page.showPage("/data/webApp/STAMP/main.html", "none", "none");
        PushActivity push = tapPush();
        // The push reaches the open page as this JavaScript call loaded into its web view.
        assertEquals("javascript:getPushMessages();", shadowOf(page._webView).getLastLoadedUrl());
        assertTrue(push.isFinishing());
    }

    @Test
    public void pushDataThatIsNoJsonFinishes() {
        // PUSH_DATA that isn't JSON starts nothing, and the activity only finishes.
        PushActivity push = Robolectric.buildActivity(PushActivity.class,
                new Intent(context, PushActivity.class).putExtra("PUSH_DATA", "not json")).setup().get();
        assertNull(shadowOf(push).getNextStartedActivity());
        assertTrue(push.isFinishing());
    }
}
