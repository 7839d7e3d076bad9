package com.ixtavio.mobad.gdt;

/** Turns the ad network's error codes into the mediation's codes. */
final class ErrorCodeUtil {
    /** Any other network error. */
    static final int SDK_ERROR = 10000;
    /** The network had no ad to give. */
    static final int NO_FILL = 10001;
    /** The ad could not be rendered. */
    static final int RENDER_FAILED = 10004;

    private ErrorCodeUtil() {
    }

    static int convert(int sdkCode) {
        // Only these codes are told apart; any code not listed becomes SDK_ERROR (10000).
        switch (sdkCode) {
            case -1:
                return RENDER_FAILED;
            case -30000: // empty ad list
            case 5004: // no ad for the slot
                return NO_FILL;
            default:
                return SDK_ERROR;
        }
    }
}
