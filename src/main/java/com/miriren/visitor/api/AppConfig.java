package com.miriren.visitor.api;

import android.content.Context;

import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;

/**
 * 服务器地址、当前登录令牌、图片地址和加密密钥
 */
public class AppConfig {

    private static volatile String serverUrl = "http://203.0.113.10:8082/";

    /** The token the requests send, read from the session by refreshLoginState. */
    private static String token;
    private static UserSession tokenSession;

    /** The server address, ending with "/"; read at each request. */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String url) {
        serverUrl = url.endsWith("/") ? url : url + "/";
    }

    /** The current user's token, or null when nobody is logged in. */
    public static String getToken() {
        if (tokenSession != UserSession.getInstance()) {
            refreshLoginState();
        }
        return token;
    }

    /** Takes the token of the session's current user; run after a login or logout. */
    public static void refreshLoginState() {
        tokenSession = UserSession.getInstance();
        UserInfo user = tokenSession.getUserInfo();
        token = user == null ? null : user.getToken();
    }

    /** Uploaded files (photos, avatars, banners, news images) are served under this address. */
    public static String getImageBaseUrl(Context context) {
        return getServerUrl() + "upload/";
    }

    /** AES key of the ID number kept on the phone. */
    public static String getEncryptKey() {
        return "Miriren@Visit#16";
    }
}
