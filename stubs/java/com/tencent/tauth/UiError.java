// Stand-in for the QQ SDK's UiError: an error answer; the app reads its message as field c.
package com.tencent.tauth;

public class UiError {
    public String c;
}
