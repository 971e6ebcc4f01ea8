// Stand-in for the QQ SDK's IUiListener: the callback the sign-in and user-info stand-ins answer.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
