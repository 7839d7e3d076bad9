package com.heytap.nearx.okhttp.trace

/** The app trace's cloud config service; ServiceCodeProvider names its config (AppTraceConfig's code). */
interface AppTraceService
