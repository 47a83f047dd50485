/*
 * Runs IntroActivity under Robolectric against a local HTTP server whose answers each test sets by
 * path. The tests then check the saved preferences, the dialogs, the started activities, the files
 * cached under files/webApp and the page the web view loaded. launch pumps the main looper until
 * the launch settles, so the network callbacks posted to the main thread have run before any
 * assertion.
 */
package com.weldabex.glst.maplestamp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weldabex.glst.maplestamp.AppConst;
import com.weldabex.glst.maplestamp.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private static final String SERVER = AppConst.CONTENTS_SERVER_REAL;
    private static final String STORE = "market://store";
    /**
     * Maps a request path without its leading slash to the body served for it; a missing or null
     * entry answers 404.
     */
    private final Map<String, String> answers = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(SERVER).getPort()), 0);
        server.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        // The target of every "URLfiles/new.html" entry in the content lists.
        answers.put("files/new.html", "<p>new</p>");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, and each round runs what other threads
        // posted to the main looper. Running out of rounds fails nothing by itself; the caller's
        // assertions do.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches as the launcher does on a signed install; runs until the page is shown or a dialog waits. */
    static IntroActivity launch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the package one fixed signature, so code that reads the signing info finds one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("0102")};
        // Play services' error dialog and the loading dialog come first
        int appDialogs = ShadowDialog.getShownDialogs().size() + 2;
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // For example, with 4 dialogs shown by earlier launches in the same test appDialogs is 6,
        // and the wait ends when a seventh appears or the loading dialog closes.
        waitUntil(() -> !activity.loadingDlg.isShowing() || ShadowDialog.getShownDialogs().size() > appDialogs);
        return activity;
    }

    private void answerVersion(String version, String force) {
        // org.json accepts single-quoted strings, which keeps these bodies short.
        answers.put("cmm/app/version", "{'version':'" + version + "','appStoreUrl':'" + STORE + "','forceUpdateYn':'" + force + "'}");
    }

    private void answerContents(String list) {
        // "URL" in an entry becomes SERVER, so the file is fetched from this server; lastver 7 is
        // the version expected once everything is cached.
        answers.put("cmm/contents", "{'lastver':7,'list':[" + list.replace("URL", SERVER) + "]}");
    }

    private static String shownPage(IntroActivity activity) {
        // Child 1 is the top one of the two children, and showPage puts the web view there.
        assertSame(activity.stampView._webView, activity.stampView.getChildAt(1));
        assertFalse(activity.loadingDlg.isShowing());
        return shadowOf(activity.stampView._webView).getLastLoadedUrl();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppData", Context.MODE_PRIVATE);
    }

    private static AlertDialog pressOnDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launchSavesDeviceInfoAndShowsLoadingAndIntroImage() throws Exception {
        // With no answers set, the version request gets a 404, so launch returns at the error
        // dialog while the loading dialog and intro image are still up; the device values are
        // saved before that.
        IntroActivity activity = launch();
        assertEquals("A", prefs().getString("equipTyp", null));
        assertEquals("1.0", prefs().getString("appVer", null));
        assertEquals(AppConst.CONTENT_VERSION, prefs().getString("cntsVer", null));
        assertTrue(prefs().contains("osver") && prefs().contains("mcc"));
        assertTrue(activity.loadingDlg.isShowing());
        assertSame(activity._introView, activity.stampView.getChildAt(1));
        assertEquals(R.drawable.intro, shadowOf(activity._introView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void versionCheckCachesContentsAndShowsIntroPage() throws Exception {
        // The same version as the app's 1.0, so no store dialog appears even with force Y.
        answerVersion("1.0", "Y");
        answerContents("{'name':'/STAMP/intro.html','url':'URLfiles/new.html'}");
        prefs().edit().putString("custId", new String()).commit();
        IntroActivity activity = launch();
        File webApp = new File(activity.getFilesDir(), "webApp");
        assertEquals("file://" + webApp + "/STAMP/intro.html", shownPage(activity));
        assertEquals("<p>new</p>", new String(Files.readAllBytes(new File(webApp, "STAMP/intro.html").toPath())));
        // main.html is not in the list, so it must already exist before caching.
        assertTrue(new File(webApp, "STAMP/main.html").exists());
        // cntsVer takes the answer's lastver once every listed file is saved.
        assertEquals("7", prefs().getString("cntsVer", null));
        assertEquals(STORE, prefs().getString("appStoreUrl", null));
    }

    @Test
    public void cachingSkipsNamesOutsideWebAppAndKeepsVersionOnFailures() throws Exception {
        // 0.9 is older than the app, so no dialog appears; with no cmm/contents answer that
        // request gets a 404 and the page is still shown.
        answerVersion("0.9", "N");
        // no content list: the page is still shown
        assertTrue(shownPage(launch()).endsWith("/webApp/STAMP/intro.html"));

        // With a custId stored, the launch ends on main.html instead of intro.html.
        prefs().edit().putString("custId", "c1").commit();
        // "/../evil.html" would land in the files folder outside webApp, and "URLgone" answers
        // 404; neither may be written, and the failure keeps cntsVer at the bundled version.
        answerContents("{'name':'/../evil.html','url':'URLfiles/new.html'},{'name':'/STAMP/gone.html','url':'URLgone'}");
        IntroActivity activity = launch();
        assertTrue(shownPage(activity).endsWith("/webApp/STAMP/main.html"));
        assertFalse(new File(activity.getFilesDir(), "evil.html").exists());
        assertFalse(new File(activity.getFilesDir(), "webApp/STAMP/gone.html").exists());
        assertEquals(AppConst.CONTENT_VERSION, prefs().getString("cntsVer", null));
    }

    @Test
    public void newerVersionAsksForTheStore() throws Exception {
        // Y shows a notice and N a question, but in both cases the positive button opens the store
        // URL and finishes the intro.
        for (String force : new String[] {"Y", "N"}) {
            answerVersion("1.0.1", force);
            IntroActivity activity = launch();
            AlertDialog dialog = pressOnDialog(AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(force.equals("Y") ? R.string.msg_go_to_appstore : R.string.msg_query_going_to_appstore),
                    shadowOf(dialog).getMessage().toString());
            assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());
        }
        // The answer left by the loop's last pass, 1.0.1 with force N, is still served; the
        // negative button skips the store and goes on to the page.
        IntroActivity activity = launch();
        pressOnDialog(AlertDialog.BUTTON_NEGATIVE);
        waitUntil(() -> !activity.loadingDlg.isShowing());
        assertTrue(shownPage(activity).endsWith("/webApp/STAMP/intro.html"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedVersionRequestShowsMessageAndConfirmCloses() throws Exception {
        // HTTP 404, no JSON, JSON without a version, server down
        for (String answer : new String[] {null, "not json", "{}", "down"}) {
            // A null entry makes the server answer 404.
            answers.put("cmm/app/version", answer);
            // With the server stopped, the connection itself fails.
            if ("down".equals(answer)) server.stop(0);
            IntroActivity activity = launch();
            // Each failure ends in a dialog whose message contains "Please", as NetworkManager's
            // messages do, and its positive button finishes the intro.
            assertTrue(answer, shadowOf(pressOnDialog(AlertDialog.BUTTON_POSITIVE)).getMessage().toString().contains("Please"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void resultFromMainScreenFinishesIntro() throws Exception {
        IntroActivity activity = launch();
        // Called directly, as the main screen's return would be; the intro must finish.
        activity.onActivityResult(IntroActivity.CALLBACK_FROM_MAIN_ACTIVITY, 0, null);
        assertTrue(activity.isFinishing());
    }
}
