package com.ixtavio.mobad.gdt;

/** The error text that goes with a failure into the statistics. */
final class ErrorUtil {
    private ErrorUtil() {
    }

    static String build(int code, String msg) {
        // Keeps the network's own code and text, e.g. 5004 and "no ad" give "gdt code=5004, msg=no
        // ad".
        return "gdt code=" + code + ", msg=" + msg;
    }
}
