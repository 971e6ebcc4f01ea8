// Stand-in for the Weibo SDK's WbAuthListener: the sign-in answer the SsoHandler stand-in gives.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
