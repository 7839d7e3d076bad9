package com.heytap.nearx.cloudconfig.observable

/** The result of a config service call, queried when subscribed. */
class Observable<T>(private val source: () -> T?) {
    /**
     * Calls source anew on every subscribe; nothing is cached.
     */
    fun subscribe(onNext: (T?) -> Unit) {
        onNext(source())
    }
}
