/*
 * Runs one real launch of IntroActivity through IntroActivityTest.launch, presses at most one
 * dialog button and waits for the outcome. It then prints the messages of every alert dialog
 * shown, the activity started, the page loaded, the saved content version and each file under the
 * files folder.
 */
package com.weldabex.glst.maplestamp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, not a test: mvn -q test -Dtest=AppRun -Dcontents.server=http://127.0.0.1:PORT/
 * -Dbutton=YES (or NO, OK) presses that button of the dialog that waits.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        IntroActivity activity = IntroActivityTest.launch();
        Dialog last = ShadowDialog.getLatestDialog();
        // -3 to -1 are AlertDialog's neutral, negative and positive buttons, and every one of them
        // is tried.
        for (int which = -3; which < 0 && last instanceof AlertDialog; which++) {
            Button button = ((AlertDialog) last).getButton(which);
            // With no button property getProperty gives null, equals is false and no button is
            // pressed.
            if (button != null && button.getText().toString().equals(System.getProperty("button"))) button.performClick();
        }
        // Ends at once while the last dialog still shows; otherwise it waits for the loading
        // dialog to close or the intro to finish.
        IntroActivityTest.waitUntil(() -> !activity.loadingDlg.isShowing() || activity.isFinishing() || last.isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "none" : started.getDataString()) + (activity.isFinishing() ? ", intro finished" : ""));
        System.out.println("page: " + shadowOf(activity.stampView._webView).getLastLoadedUrl());
        System.out.println("cntsVer: " + activity.getSharedPreferences("AppData", 0).getString("cntsVer", ""));
        for (File file : Files.walk(activity.getFilesDir().toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
            System.out.println("file: " + file + " (" + file.length() + " bytes)");
        }
    }
}
