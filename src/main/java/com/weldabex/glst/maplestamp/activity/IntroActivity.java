/*
 * Launch screen that prepares device data, checks the installed app version against the server and
 * brings local web content up to date before showing the first HTML page. onCreate sets up
 * AppDataManager and then starts requestAppInfo. That call either branches into checkUpdate or
 * goes on to initContentData. From there requestContentList and downloadContentList run, and every
 * path that goes on ends in initPage. All steps share the AppDataManager singleton's stored keys
 * ("cntsVer", "custId" and others) and one lazily created loading dialog, which stays up until
 * initPage hides it or onPause dismisses it.
 */
package com.weldabex.glst.maplestamp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.weldabex.glst.maplestamp.AppConst;
import com.weldabex.glst.maplestamp.ESLog;
import com.weldabex.glst.maplestamp.R;
import com.weldabex.glst.maplestamp.manager.AppDataManager;
import com.weldabex.glst.maplestamp.manager.NetworkManager;
import com.weldabex.glst.maplestamp.push.FireBaseMessagingService;
import com.weldabex.glst.maplestamp.ui.ProgressDlg;
import com.weldabex.glst.maplestamp.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Here's Version-Managements & Caching for Web Contents
 */
public class IntroActivity extends StampActivity {
    /**
     * When a result comes back with this request code, the intro screen finishes itself.
     */
    public static final int CALLBACK_FROM_MAIN_ACTIVITY = 1000;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Intro View
    ImageView _introView = null;
    /**
     * Created on first use by getLoadingDlg and reused afterwards, so show, hide and dismiss all
     * act on the same dialog.
     */
    Dialog loadingDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ESLog.d("IntroActivity onCreate(); " + (savedInstanceState == null ? "null" : "not null"));
        super.onCreate(savedInstanceState);

        // 1. HashKey 가져오기
        getHashKey();

        // 2. Init DAT
        AppDataManager.getInstance().setContext(getApplicationContext());
        // The context and prefix are set before initDeviceInfo and the network calls, which read
        // and write through this singleton.
        AppDataManager.getInstance().setPrefix(AppConst.PREFIX);

        // 3. check google play service.
        if (checkPlayServices()) {
            // 4. 서비스 시작
            Intent intent = new Intent(this, FireBaseMessagingService.class);
            // The messaging service is started only when checkPlayServices returned true. onCreate
            // carries on either way, even if that check called finish().
            startService(intent);
        }

        // 5. Flag 설정
        // 화면이 꺼지지 않도록 하기 위해서.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The loading dialog stays up through the asynchronous version and content requests
        // started below. initPage hides it once a page is loaded.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);

        // 6
        getLoadingDlg().show();

        // 7. Init Device information
        initDeviceInfo();


        // 8. 버전정보 및 최신 버전 가져오기.
        requestAppInfo();

        // Show intro View
        showIntroView();
    }

    /**
     * Lays a full-screen intro image over stampView. FIT_XY stretches the image to both
     * dimensions. Nothing is added while stampView is null.
     */
    public void showIntroView() {
        _introView = new ImageView(this);
        _introView.setImageResource(R.drawable.intro);
        _introView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        if (stampView != null) {
            stampView.addView(_introView, params);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes the intro when the activity started with CALLBACK_FROM_MAIN_ACTIVITY returns,
        // whatever its result code.
        if (requestCode == CALLBACK_FROM_MAIN_ACTIVITY) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Stores device and app details under fixed keys for later requests: OS version, model, a
     * fixed equipment type "A", app version, MNC, MCC and device id.
     */
    private void initDeviceInfo(){
        AppDataManager adm = AppDataManager.getInstance();
        // Save OS Version.
        adm.saveData("osver", Build.VERSION.RELEASE);
        // Save Device Model.
        adm.saveData("eqMdlNm", Build.MODEL);
        // Save Equip Type.
        adm.saveData("equipTyp", "A");
        // Save App Version
        adm.saveData("appVer", adm.getAppVersion(this));

        // Save Mnc.
        adm.saveData("mnc", adm.getMnc(this));
        // Save Mcc
        adm.saveData("mcc", adm.getMcc(this));

        // Save Device ID.
        adm.saveData("eqNo", adm.getDeviceId(this.getApplicationContext()));

        // Calls equals directly, so this relies on loadData returning an empty string rather than
        // null for a missing key.
        String curVer = adm.loadData("cntsVer");
        // Seeds "cntsVer" with CONTENT_VERSION ("2") only on first run. A version saved after a
        // full download is never overwritten here.
        if (curVer.equals("")) {
            adm.saveData("cntsVer", AppConst.CONTENT_VERSION);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onNewIntent(Intent i) {
        // Replaces the stored intent so that later getIntent() calls see the newest launch intent.
        setIntent(i);
        super.onNewIntent(i);
    }

    @Override
    protected void onPause() {
        // Dismisses the loading dialog whenever the screen leaves the foreground. initPage only
        // hides it.
        getLoadingDlg().dismiss();
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Creates the ProgressDlg on first call and returns the same instance after that.
     */
    private Dialog getLoadingDlg(){
        if(loadingDlg ==null){
            loadingDlg = ProgressDlg.progressDlgImage(this);
        }
        return loadingDlg;
    }

    /**
     * Request Last-version for App.
     */
    private void requestAppInfo() {
        final AppDataManager adm = AppDataManager.getInstance();
        final String curAppVer = adm.getAppVersion(this);
        // Builds the version-check URL by appending the path to the content-server base.
        String url = AppConst.CONTENTS_SERVER_REAL + "cmm/app/version";
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", "com.weldabex.glst.maplestamp");
        params.put("os", "A");
        NetworkManager.getInstance().requestData(this, url, params, new NetworkManager.OnDataListener() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                ESLog.d("App Info success : " + data.toString());
                String lstAppVer = data.getString("version");
                String appStoreUrl = data.getString("appStoreUrl");
                // Stores the installed version along with the server's latest version and store
                // URL before deciding which way to go.
                adm.saveData("appVer", curAppVer);
                adm.saveData("lstAppVer", lstAppVer);
                adm.saveData("appStoreUrl", appStoreUrl);

                // local app version is lower then last app version.
                if (isNewerVersion(lstAppVer, curAppVer)) {
                    // With "Y" the update is forced; any other value makes it optional.
                    String updateYn = data.getString("forceUpdateYn");
                    checkUpdate(updateYn.equals("Y"), appStoreUrl);
                }
                else {
                    initContentData();
                }
            }

            @Override
            public void onError(String resultCd, String message) {

                // On failure, a dialog shows the server message. Its confirm button sends the task
                // to the back, finishes every activity in the affinity and kills the process, so
                // the app never runs without a successful version check.
                AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                builder.setPositiveButton(getString(R.string.txt_wrd_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        IntroActivity.this.moveTaskToBack(true);
                        IntroActivity.this.finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                builder.setMessage(message);
                builder.show();
                ESLog.d("onError() : " + resultCd + " " + message);
            }
        });
    }

    /**
     * Check update.
     *
     * @param isRequired true: force update.
     */
    private void checkUpdate(boolean isRequired, final String appUpdateUrl) {
        // The forced branch has no way forward into content loading. Its only button opens the
        // store URL and finishes this activity.
        if (isRequired) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.msg_go_to_appstore));
            // The null listener is replaced after show(). getButton returns the button only once
            // the dialog is shown, and a custom View listener is set there.
            builder.setPositiveButton(getString(R.string.txt_wrd_confirm), null);

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Button pBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pBtn.setTextColor(getResources().getColor(R.color.colorEfs));
            pBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUpdateUrl));
                    try {
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // finally runs whether or not startActivity threw, for example when no app
                        // can handle the URL. The dialog closes and the activity finishes in both
                        // cases.
                        alertDialog.dismiss();
                        finish();
                    }
                }
            });
        } else {
            // Optional update: YES opens the store URL and finishes, while NO dismisses the dialog
            // and goes on to initContentData.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.msg_query_going_to_appstore));
            builder.setPositiveButton("YES", null);
            builder.setNegativeButton("NO", null);


            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Button pBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pBtn.setTextColor(getResources().getColor(R.color.colorEfs));

            Button nBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            nBtn.setTextColor(getResources().getColor(R.color.colorEfs));

            pBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUpdateUrl));
                    try {
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        alertDialog.dismiss();
                        finish();
                    }
                }
            });
            nBtn.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View view) {
                    alertDialog.dismiss();
                    initContentData();
                }
            });
        }
    }

    /**
     * 1. Request HTML Content-List
     */
    private void initContentData() {
        final AppDataManager adm = AppDataManager.getInstance();

        // Asset 복사는 앱 버전마다 한 번만 수행한다.
        String appVer = adm.getAppVersion(this);
        // The key is tied to the installed version. For example, app version "1.4.0" gives
        // "copyCntVer_1.4.0", so each new app version copies the bundled assets once more.
        final String cntVerKey = "copyCntVer_" + appVer;

        String filesIsCopy = adm.loadData(cntVerKey);

        // An empty value means no successful copy has been recorded for this version yet.
        if(filesIsCopy.equals("")){
            // The asset copy runs inside a Runnable handed to CommonUtil.timer_once.
            // requestContentList is then queued through timer_once_uithread, so the content
            // request starts only after the copy attempt has finished.
            CommonUtil.timer_once(new Runnable() {
                @Override
                public void run() {
                    // Copy Asset file to internal .
                    if (adm.copyAllAssetFiles(IntroActivity.this)) {
                        // "Y" is saved only when the copy succeeds. After a failed copy the next
                        // launch tries again.
                        adm.saveData(cntVerKey , "Y");
                    }
                    CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            requestContentList();
                        }
                    },0);
                }
            }, 0);
        }else{
            // Assets were already copied for this app version, so it goes straight to the content
            // request.
            requestContentList();
        }
    }

    private void requestContentList() {
        ESLog.d("requestContentList()");
        AppDataManager adm = AppDataManager.getInstance();
        String url = AppConst.CONTENTS_SERVER_REAL + "cmm/contents";
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", "com.weldabex.glst.maplestamp");
        params.put("os", "A");
        // The current content version sent here is the one seeded by initDeviceInfo or saved after
        // the last complete download.
        params.put("currver",adm.loadData("cntsVer"));
        params.put("mode", "R");
        NetworkManager.getInstance().requestData(this, url, params, new NetworkManager.OnDataListener() {
            @Override
                            public void onSuccess(JSONObject data) throws Exception {
                ESLog.d("contents success : " + data.toString());
                ESLog.d("contents success : " + data.toString());
                JSONArray contentList = data.getJSONArray("list");
                // The server's latest content version is recorded only if every file in the list
                // downloads.
                int lastver = data.getInt("lastver");
                downloadContentList(contentList, lastver);
                                            }

            @Override
                            public void onError(String resultCd, String message) {
                ESLog.d("onError() : " + resultCd + " " + message);
                // On error, the page is still opened from whatever files are already on disk.
                initPage();
                                        }
        });
    }

    /**
     * Downloads each listed file into the "webApp" folder under the app's files directory. It
     * counts successes, then queues initPage through timer_once_uithread whatever the outcome.
     */
    private void downloadContentList(final JSONArray contentList, final int lastVer) {
                CommonUtil.timer_once(new Runnable() {
                    @Override
                    public void run() {
                int idx = 0;
                int downCount = 0;
                for (idx = 0; idx < contentList.length(); idx++) {
                    try {
                        JSONObject content = contentList.getJSONObject(idx);
                        File webAppDir = new File(IntroActivity.this.getFilesDir(), "webApp");
                        // The entry name is appended right after "/webApp", so it is expected to
                        // start with "/". For example, name "/STAMP/main.html" gives
                        // ".../webApp/STAMP/main.html".
                        String fileName = IntroActivity.this.getFilesDir() + "/webApp" + content.getString("name");
                        // Entries whose resolved path falls outside webApp are skipped. For
                        // example, "/../x" resolves beside webApp, and a name without the leading
                        // slash such as "a.html" becomes "webAppa.html", which also fails the
                        // check.
                        if (!isInsideDir(webAppDir, new File(fileName))) {
                            ESLog.i("Skip File : " + fileName);
                            continue;
                        }
                        String downURL = content.getString("url");
                        boolean isOK = CommonUtil.downloadFromUrl(IntroActivity.this, downURL, fileName);
                        if(isOK) downCount ++;
                        ESLog.i("Downlad File : " + downURL + " => " + fileName + " : " +(isOK ? "SUCCESS" : "FAILED"));
                    } catch (Exception e) {
                        // A bad entry or a thrown download is logged and the loop moves on to the
                        // next entry, so one failure does not stop the rest.
                        e.printStackTrace();
            }
        }
                        // A skipped or failed entry keeps downCount below the list length, so
                        // "cntsVer" stays unchanged and the same list is requested again next
                        // time. An empty list gives 0 >= 0, which saves lastVer.
                        if (downCount >= contentList.length()) {
                            AppDataManager adm = AppDataManager.getInstance();

                            adm.saveData("cntsVer", String.valueOf(lastVer));
        }
        CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {
            @Override
            public void run() {
                                    initPage();
                                }
                            },0);
                    }
                }, 0);
                    }

    /** Compares dotted versions part by part as numbers; a missing part is 0. */
    private static boolean isNewerVersion(String version, String than) {
        // split takes a regex, so the dot is escaped. Integer.parseInt throws on any part that is
        // not a number, for example "1.2-beta".
        String[] v = version.split("\\."), t = than.split("\\.");
        for (int i = 0; i < Math.max(v.length, t.length); i++) {
            // A missing part counts as 0. "2.0" against "2" gives 0 at both positions and returns
            // false, while "1.10" against "1.9" gives 10 - 9 = 1 and returns true.
            int d = (i < v.length ? Integer.parseInt(v[i]) : 0) - (i < t.length ? Integer.parseInt(t[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The separator is appended so that a sibling such as "webAppX" cannot match the "webApp"
        // prefix. Canonical paths resolve ".." and links before the comparison.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void initPage() {
        final AppDataManager adm = AppDataManager.getInstance();

        // Sets "updateLogin" to "Y" through putData before any page is loaded.
        adm.putData("updateLogin", "Y");

        // Without a stored customer id the intro page is shown, otherwise the main page.
        String resPath = "STAMP/";
        String targetFile;
        // Both null and empty count as no stored customer id.
        if (adm.loadData("custId") == null || adm.loadData("custId").equals("")) {
            targetFile = "intro.html";
        } else {
            targetFile = "main.html";
        }
        resPath += targetFile;
        // Pages are always loaded from the downloaded or copied files under webApp/STAMP, never
        // from a remote URL.
        String url = getFilesDir() + "/webApp/" + resPath;
        ESLog.d("Load Url : " + url);
        if (stampView != null) {
            stampView.showPage(url, "none", "none");
        }

        // Only hides the dialog, so the same instance can be shown again. onPause dismisses it
        // later.
        getLoadingDlg().hide();
                }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Returns true only on SUCCESS. A resolvable problem shows Play services' own dialog,
        // while an unsupported device finishes this activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                ESLog.i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate under the tag "ContentValues". It
     * writes with android.util.Log directly, so ESLog's RELEASE switch does not silence this
     * output. Lookup or digest failures are only printed.
     */
    private void getHashKey() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("ContentValues", "key_hash=" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
