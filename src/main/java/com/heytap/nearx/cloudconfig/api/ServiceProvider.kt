package com.heytap.nearx.cloudconfig.api

import android.content.Context

/** What a config instance offers its services, sources and adapters. */
interface ServiceProvider {
    /**
     * Pairs with registerService: looks up the implementation stored under clazz.
     */
    fun <T> getService(clazz: Class<T>): T?

    fun <T> registerService(clazz: Class<T>, impl: T)

    /** The product's config version moved to [version] on the server. */
    fun notifyProductUpdated(version: Int)

    /** A checked config of [configId] comes as [configType] at [version]. */
    fun onConfigChecked(configType: Int, configId: String, version: Int)

    /**
     * Unlike StatisticHandler's method, this one takes no event type.
     */
    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    /**
     * Same shape as ExceptionHandler.onException.
     */
    fun handleException(msg: String, throwable: Throwable)

    fun <T> create(service: Class<T>): T

    /** (product id, product config version). */
    fun productVersion(): Pair<String, Int>

    fun isDebug(): Boolean

    fun checkUpdate(): Boolean
}
