/*
 * Sends one form-encoded POST per requestData call on a new thread, reads the whole answer as a
 * JSON object and hands it to the listener on the main thread. request and the posted callback
 * share a two-slot error array of resultCd and message, which request overwrites at each stage it
 * reaches. When no data comes back, those slots therefore describe the last stage that failed.
 */
package com.weldabex.glst.maplestamp.manager;

import android.content.Context;
import android.os.Handler;

import com.weldabex.glst.maplestamp.ESLog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/** Requests to the content server.
 */
public class NetworkManager {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;
    private static NetworkManager instance = null;

    public interface OnDataListener {
        /**
         * May throw; a throw becomes an onError call with resultCd "DATA".
         */
        void onSuccess(JSONObject data) throws Exception;
        void onError(String resultCd, String message);
    }

    private NetworkManager(){}

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /** Sends params to url off the UI thread; answers the listener on the UI thread. */
    public void requestData(Context context, final String url, final Map<String, String> params, final OnDataListener listener) {
        // Bound to the main looper of context, so both listener methods run on the UI thread
        // whatever thread called requestData.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // resultCd and message while nothing came back
                final String[] error = {"NETWORK", "Cannot connect to the server. Please check the network and try again."};
                final JSONObject data = request(url, params, error);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (data != null) {
                                listener.onSuccess(data);
                                return;
                            }
                        } catch (Exception e) {
                            ESLog.e("onSuccess : " + url, e);
                            error[0] = "DATA";
                            error[1] = "The server's data could not be used. Please try again later.";
                        }
                        // Reached when data is null, with what request left in error, or after
                        // onSuccess threw, with the DATA pair.
                        listener.onError(error[0], error[1]);
                    }
                });
            }
        }).start();
    }

    private JSONObject request(String url, Map<String, String> params, String[] error) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For example params {a=1, b=x y} become "a=1&b=x+y", in the map's iteration
                // order. A null key or value makes encode throw, which ends in the catch and keeps
                // the NETWORK message.
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // With output enabled the connection sends a POST, and the encoded params become its
            // body.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
            // A connection that can't be made throws at getOutputStream or here, and so does a
            // read timeout; all of these keep the NETWORK message.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                error[0] = String.valueOf(status);
                error[1] = "The server answered with an error (" + status + "). Please try again later.";
                return null;
            }
            // Set before parsing, so text that is not JSON, or an empty body that makes
            // Scanner.next throw, is reported as PARSE.
            error[0] = "PARSE";
            error[1] = "The server's answer could not be read. Please try again later.";
            return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            ESLog.e("request : " + url, e);
            return null;
        }
    }
}
