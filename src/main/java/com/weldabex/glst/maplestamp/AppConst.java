/*
 * Holds the app-wide switches and fixed values read by other classes. The content-server base URL
 * comes from the "contents.server" system property, with a built-in default.
 */
package com.weldabex.glst.maplestamp;

/** Application global constants
 */
public class AppConst {
    // log 출력 여부
    public static final boolean LOG_FLAG = false;

    // local 에서 HTML 읽을 것인지 아니면 원격 서버에서 받아서 로컬에 캐싱 후 읽을것인지 설정 플래그
    public static final boolean LOAD_FROM_ASSET = false;
    public static final boolean IS_TEST_SERVER = true;

    // Server url (real)
    public static final String CONTENTS_SERVER_REAL = System.getProperty("contents.server", "https://content.server.example/"); //real service

    // Web Contents version
    public static final String CONTENT_VERSION = "2";

    // Log 태그
    public static final String LOG_TAG = "MapleStamp";

    // Prefix for applications
    public static final String PREFIX = "maplestamp://";
}
