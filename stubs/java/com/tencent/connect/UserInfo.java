// Stand-in for the QQ SDK's UserInfo: answers getUserInfo with the local test user's profile on the
// main thread; no network.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * This stub always answers ret 0 with the same fixed profile and never calls onError or
     * onCancel.
     */
    public void getUserInfo(final IUiListener listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("ret", 0);
        map.put("nickname", "QQ测试用户");
        map.put("gender", "男");
        map.put("province", "北京");
        map.put("city", "海淀");
        map.put("year", "1990");
        map.put("figureurl_qq_2", "http://api.example:65505/app_web/avatar/" + token.getOpenId() + ".png");
        final JSONObject answer = new JSONObject(map);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
