// Stand-in for the QQ SDK's QQToken: the signed-in session's openid, which UserInfo answers for.
package com.tencent.connect.auth;

public class QQToken {

    private String openId;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
