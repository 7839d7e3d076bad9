package com.heytap.nearx.okhttp.trace

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

/** The app trace's cloud config service; ServiceCodeProvider names its config (AppTraceConfig's code). */
interface AppTraceService {
    fun traceConfig(): AppTraceEntity?
}

/** The trace config's row: the percent of requests sampled. */
class AppTraceEntity {
    /**
     * Read from field 1 of the config row.
     */
    @FieldIndex(1)
    var samplingRatio: Int = 0
}
