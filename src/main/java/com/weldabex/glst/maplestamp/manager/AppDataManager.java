/*
 * One process-wide instance keeps three kinds of data: values saved to the "AppData" shared
 * preferences, which last across starts; values in runData, which last only while the process
 * runs; and the list of pages that StampView.showPage adds and StampView.onFinish removes.
 * setContext must be called before saveData or loadData, because getPreferences reads the context
 * field. The other helpers read device and app facts, or copy the bundled web contents from the
 * assets into the app's files folder.
 */
package com.weldabex.glst.maplestamp.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.weldabex.glst.maplestamp.ESLog;
import com.weldabex.glst.maplestamp.ui.StampView;
import com.weldabex.glst.maplestamp.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** App data: stored values, running values, device information and the open pages.
 */
public class AppDataManager {
    private static final String PREF_NAME = "AppData";
    private static AppDataManager instance = null;

    private Context context = null;
    private String prefix = null;
    private final Map<String, String> runData = new HashMap<String, String>();
    private final List<StampView> pages = new ArrayList<StampView>();

    private AppDataManager(){}

    public static synchronized AppDataManager getInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Keeps value across starts. */
    public void saveData(String key, String value) {
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns; the success result it gives is not checked.
        getPreferences().edit().putString(key, value).commit();
    }

    /** Stored value, "" for a key never saved. */
    public String loadData(String key) {
        return getPreferences().getString(key, "");
    }

    /** Keeps value for the running app. */
    public void putData(String key, String value) {
        runData.put(key, value);
    }

    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed package lookup is logged and gives "", the same value loadData gives for an
            // unknown key.
            ESLog.e("getAppVersion", e);
            return "";
        }
    }

    /** The network operator's code (MCC + MNC), "" where there is none. */
    private String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // Three characters or fewer can't hold a three-digit MCC followed by an MNC, so they count
        // as none; this lets getMcc and getMnc cut at index 3 without a range error.
        return operator == null || operator.length() <= 3 ? "" : operator;
    }

    public String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        // For example "12345" gives MCC "123" here and MNC "45" in getMnc; with no operator both
        // give "".
        return operator.isEmpty() ? "" : operator.substring(0, 3);
    }

    public String getMnc(Context context) {
        String operator = getNetworkOperator(context);
        return operator.isEmpty() ? "" : operator.substring(3);
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Copies assets/webApp/... into files/webApp/...; true when all were copied. */
    public boolean copyAllAssetFiles(Context context) {
        return copyAssets(context.getAssets(), "webApp", context.getFilesDir());
    }

    private boolean copyAssets(AssetManager assets, String path, File filesDir) {
        try {
            String[] names = assets.list(path);
            // AssetManager.list gives an empty array for a file, so a path with no entries is
            // copied as a file to the same relative path, e.g. webApp/STAMP/intro.html into
            // files/webApp/STAMP/intro.html.
            if (names == null || names.length == 0) {
                CommonUtil.saveFile(assets.open(path), new File(filesDir, path));
                return true;
            }
            boolean isOK = true;
            for (String name : names) {
                // &= still runs every later copy after one fails, so one bad file doesn't stop the
                // rest, but the overall result becomes false.
                isOK &= copyAssets(assets, path + "/" + name, filesDir);
            }
            return isOK;
        } catch (Exception e) {
            // Any failure for this path, in list, open or write, is logged with the path and makes
            // this branch false.
            ESLog.e("copyAssets : " + path, e);
            return false;
        }
    }

    public void addPage(StampView view) {
        // A view shown twice stays in the list once, at its first position.
        if (!pages.contains(view)) {
            pages.add(view);
        }
    }

    public void removePage(StampView view) {
        pages.remove(view);
    }

    public int getPageLength() {
        return pages.size();
    }

    public StampView getPrevView() {
        // The page added last is the latest one shown with showPage and not yet finished.
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }
}
