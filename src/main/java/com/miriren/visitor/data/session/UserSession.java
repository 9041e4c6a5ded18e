package com.miriren.visitor.data.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.miriren.visitor.MyApplication;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.json.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users who logged in on this phone, kept in the app's preferences as JSON, and the current
 * one: the user last saved by login, register or verification.
 */
public class UserSession {

    private static final String PREFS = "user_session";
    private static final String KEY_USERS = "users";
    private static final String KEY_CURRENT = "current";

    private static UserSession instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Map<Long, UserInfo> users = new LinkedHashMap<>();
    private long currentId;

    /** A new application (process) gets a session read from its own storage. */
    public static synchronized UserSession getInstance() {
        if (instance == null || instance.context != MyApplication.getAppContext()) {
            instance = new UserSession(MyApplication.getAppContext());
        }
        return instance;
    }

    private UserSession(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<UserInfo> stored = JsonUtils.gson().fromJson(prefs.getString(KEY_USERS, "[]"),
                new TypeToken<ArrayList<UserInfo>>() {
                }.getType());
        for (UserInfo user : stored) {
            users.put(user.getId(), user);
        }
        currentId = prefs.getLong(KEY_CURRENT, -1);
    }

    /** The current user, or null when nobody has logged in on this phone. */
    public UserInfo getUserInfo() {
        return users.get(currentId);
    }

    /** A user who logged in on this phone, or null. */
    public UserInfo getUserInfo(long id) {
        return users.get(id);
    }

    public List<UserInfo> getAllUsers() {
        return new ArrayList<>(users.values());
    }

    /**
     * Stores the user and makes it the current one. A user saved without a token keeps the token
     * stored for the same id.
     */
    public void saveUserInfo(UserInfo user) {
        UserInfo stored = users.get(user.getId());
        if (user.getToken() == null && stored != null) {
            user.setToken(stored.getToken());
        }
        users.put(user.getId(), user);
        currentId = user.getId();
        store();
    }

    /** Clears the current user's token; the user stays stored for the next login. */
    public void logout() {
        UserInfo user = getUserInfo();
        if (user != null) {
            user.setToken(null);
            store();
        }
    }

    private void store() {
        prefs.edit()
                .putString(KEY_USERS, JsonUtils.gson().toJson(new ArrayList<>(users.values())))
                .putLong(KEY_CURRENT, currentId)
                .apply();
        AppConfig.refreshLoginState();
    }
}
