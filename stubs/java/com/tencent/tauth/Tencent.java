// Stand-in for the QQ SDK's Tencent entry point: signs in a local test user (no network, no QQ app).
// The openid is derived from the app id and package, so it stays the same on this install; the
// answer is posted to the main thread as the SDK does once its UI returns.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {

    private final String appId;
    private final Context context;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** isSessionValid */
    public boolean a() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    /** setOpenId */
    public void a(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    /** The session the user-info class answers for. */
    public Tencent c() {
        return this;
    }

    public String getOpenId() {
        return openId;
    }

    /** login: answers onComplete with ret, openid, access_token, expires_in. */
    public void a(Activity activity, String scope, final IUiListener listener) {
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

    /** logout */
    public void a(Context context) {
        openId = null;
        accessToken = null;
        expiresAt = 0;
    }

    private static String hex(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
    }
}
