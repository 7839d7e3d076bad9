package com.ixtavio.mobad.toutiao;

/** Turns the Pangle SDK's error codes, and the adapters' own, into the mediation's codes. */
final class TtErrorCodeMapper {
    /** Any other error. */
    static final int SDK_ERROR = 10000;
    /** No ad to give. */
    static final int NO_FILL = 10001;

    private TtErrorCodeMapper() {
    }

    static int map(int code) {
        switch (code) {
            case 20001: // no ad for the code id
            case -20000: // an empty ad list
                return NO_FILL;
            default:
                return SDK_ERROR;
        }
    }
}
