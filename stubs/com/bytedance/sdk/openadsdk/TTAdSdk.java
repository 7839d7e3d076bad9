/*
 * Stand-in for the Pangle SDK's entry point. Whether the SDK has finished initialising is the
 * caller's setting (setInitSuccess), false until the caller sets it.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    private static volatile boolean initSuccess;

    private TTAdSdk() {
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static void setInitSuccess(boolean success) {
        initSuccess = success;
    }
}
