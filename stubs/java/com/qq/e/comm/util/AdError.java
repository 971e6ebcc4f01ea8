// Stand-in for the ad SDK's AdError: an error code and message for onNoAD.
package com.qq.e.comm.util;

public class AdError {

    private int errorCode;
    private String errorMsg;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
