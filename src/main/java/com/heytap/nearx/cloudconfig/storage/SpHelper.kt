/*
 * Wraps a single SharedPreferences file named "common-" plus a caller-given suffix, with long and
 * string accessors that log each write.
 */
package com.heytap.nearx.cloudconfig.storage

import android.content.Context
import android.content.SharedPreferences
import com.heytap.nearx.cloudconfig.utils.CloudLog

object SpHelper {

    private lateinit var spConfig: SharedPreferences
    private lateinit var context: Context

    private var spName = "common"

    /**
     * Must run before any put or get, because both lateinit fields stay unset until then and
     * reading them throws; calling it again switches to another file.
     */
    fun init(context: Context, spSuffix: String) {
        this.context = context
        spConfig = context.getSharedPreferences("${spName}-$spSuffix", Context.MODE_PRIVATE)
    }

    fun putLong(key: String, value: Long) {
        // apply() persists asynchronously, so the call returns before the disk write, though later
        // reads already see the value.
        spConfig.edit().putLong(key, value).apply()
        CloudLog.log("updateSpLong", "update sp data. {$key -> $value} ")
    }

    fun putString(key: String, value: String) {
        spConfig.edit().putString(key, value).apply()
        CloudLog.log("updateSpStr", "update sp data. {$key -> $value} ")
    }

    fun getLong(key: String, default: Long = 0): Long {
        return spConfig.getLong(key, default)
    }

    fun getString(key: String, defaultValue: String = ""): String? {
        return spConfig.getString(key, defaultValue)
    }
}
