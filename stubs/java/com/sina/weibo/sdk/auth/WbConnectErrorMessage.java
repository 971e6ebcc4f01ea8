// Stand-in for the Weibo SDK's WbConnectErrorMessage: a sign-in failure and its message.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
