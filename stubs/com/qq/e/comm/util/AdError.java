/* Stand-in for the GDT SDK's error value: a code and a message. */
package com.qq.e.comm.util;

public class AdError {
    /** The slot has no ad. */
    public static final int NO_AD = 5004;
    /** The ad was destroyed before it was used. */
    public static final int AD_DESTROYED = 5012;

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
