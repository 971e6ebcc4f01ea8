// Stand-in for the QQ SDK's user-info class (imported by the app under this name): answers
// getUserInfo with the local test user's profile on the main thread; no network.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private final Tencent session;

    public a_2(Context context, Tencent session) {
        this.session = session;
    }

    /** getUserInfo */
    public void a(final IUiListener listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("ret", 0);
        map.put("nickname", "QQ测试用户");
        map.put("gender", "男");
        map.put("province", "北京");
        map.put("city", "海淀");
        map.put("year", "1990");
        map.put("figureurl_qq_2", "http://api.example:65505/app_web/avatar/" + session.getOpenId() + ".png");
        final JSONObject answer = new JSONObject(map);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
