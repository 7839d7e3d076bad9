package com.ixtavio.mobad.gdt;

import com.ixtavio.mobad.ad.stats.AdStatsReporter;

final class ReportUtil {
    private ReportUtil() {
    }

    /** Marks the reporter's events as this network's. */
    static void prepare(AdStatsReporter reporter) {
        // Must run before the first report, because each event carries the channel set when it was
        // sent.
        reporter.setChannel("gdt");
    }
}
