// Stand-in for the Weibo SDK's SsoHandler: signs in a local test user (no network, no Weibo app).
// The uid is derived from the app key and package, so it stays the same on this install; the token
// is kept by AccessTokenKeeper and onSuccess is posted to the main thread as the SDK does. The stub server's
// Weibo user API accepts only the token made here for that uid.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

import java.util.UUID;

public class SsoHandler {

    private static final long THIRTY_DAYS = 30L * 24 * 3600 * 1000;

    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorizeClientSso(final WbAuthListener listener) {
        String seed = WbSdk.getAuthInfo().getAppKey() + "@" + activity.getPackageName();
        String uid = String.valueOf(1000000000L + (seed.hashCode() & 0x7fffffff));
        String token = UUID.nameUUIDFromBytes(("token:" + uid).getBytes()).toString().replace("-", "");
        final Oauth2AccessToken accessToken = new Oauth2AccessToken(uid, token, System.currentTimeMillis() + THIRTY_DAYS);
        AccessTokenKeeper.writeAccessToken(activity, accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(accessToken);
            }
        });
    }

    /** Accepted from onActivityResult; the answer was already given by authorizeClientSso. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
