// Stand-in for the QQ SDK's Tencent entry point: signs in a local test user (no network, no QQ app).
// The openid is derived from the app id and package, so it stays the same on this install; the
// answer is posted to the main thread as the SDK does once its UI returns.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {

    private final String appId;
    private final Context context;
    private final QQToken token = new QQToken();
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isSessionValid() {
        return getOpenId() != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    /** The session UserInfo answers for. */
    public QQToken getQQToken() {
        return token;
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    /** Answers onComplete with ret, openid, access_token, expires_in. */
    public void login(Activity activity, String scope, final IUiListener listener) {
        String id = hex(appId + "@" + context.getPackageName());
        Map<String, Object> map = new HashMap<>();
        map.put("ret", 0);
        map.put("openid", id);
        map.put("access_token", hex("token:" + id));
        map.put("expires_in", "7776000");
        final JSONObject answer = new JSONObject(map);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }

    public void logout(Context context) {
        token.setOpenId(null);
        accessToken = null;
        expiresAt = 0;
    }

    /**
     * The app's onActivityResult hands the SDK's result on here: accepted and ignored, since login has
     * already answered its listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static String hex(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
    }
}
