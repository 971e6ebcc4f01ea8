// Stand-in for the QQ SDK's UiError: an error answer; the app logs its errorDetail.
package com.tencent.tauth;

public class UiError {
    public String errorDetail;
}
