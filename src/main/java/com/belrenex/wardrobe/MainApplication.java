/*
 * Keeps one OkHttpClient that the whole app shares, plus an app key. Both are set in onCreate, so
 * before that the client getter returns null and the key getter returns the default.
 */
package com.belrenex.wardrobe;

import android.app.Application;
import android.util.Log;

import okhttp3.OkHttpClient;

public class MainApplication extends Application {
    private OkHttpClient okHttpClient;
    private String appKey = "xiaomi";

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public String getAppKey(){return this.appKey; }

    @Override
    public void onCreate() {
        super.onCreate();
        okHttpClient = new OkHttpClient();
        Log.i("appdev","okHttpClient init success");
        // The default key is replaced by the string resource, so the value in the field
        // initializer only lasts until onCreate runs.
        appKey = this.getResources().getString(R.string.strKey);
        Log.i("appdev",appKey);
    }

}
