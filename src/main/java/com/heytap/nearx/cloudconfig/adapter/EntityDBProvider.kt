/*
 * Serves CoreEntity rows for one config from a database file whose name comes from the path in
 * configTrace. The database opens lazily on a query while the config state is valid and the file
 * exists. It is shared by concurrent queries through a counter and closed when the last one ends.
 * updateConfig records a new type and path, and the new file is used when the database is next
 * opened.
 */
package com.heytap.nearx.cloudconfig.adapter

import android.content.Context
import com.heytap.nearx.cloudconfig.api.DataProvider
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigUtils
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.task.TaskDispatcher
import com.heytap.nearx.cloudconfig.utils.CloudLog
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import netlib.core.storage.db.DbConfig
import netlib.core.storage.db.Database
import netlib.core.storage.db.query.QueryParam

internal class EntityDBProvider(
    private val context: Context,
    private val configTrace: ConfigBean
) : DataProvider<CoreEntity> {

    private val logTag = "EntityDBProvider"

    @Volatile
    private var database: Database? = null
    /**
     * Holds only the file name; context.getDatabasePath resolves it inside the app's database
     * directory.
     */
    private var dbPath = resolveFileName(configTrace.path)

    // The database is closed once no query is running any more.
    private val activeQueries = AtomicInteger(0)

    // Joins every key with the given operator into one selection, values as arguments.
    private fun buildQuery(operator: String, queryParams: Map<String, String>): QueryParam {
        // Example: keys a and b with "=" give "a = ? and b = ?", and the values follow in the same
        // map order.
        val query = "${queryParams.keys.joinToString(separator = " $operator ? and ")} $operator ?"
        return if (operator == "LIKE") {
            // Wraps each value for substring matching: "abc" becomes "%abc%".
            val queryArgs = queryParams.values.map { "%${it}%" }
            QueryParam(false, null, query, queryArgs.toTypedArray(), null, null, null, null)
        } else {
            QueryParam(false, null, query, queryParams.values.toTypedArray(), null, null, null, null)
        }
    }

    private fun resolveFileName(path: String): String {
        // An empty name makes ensureOpened skip opening.
        if (path.isEmpty()) return ""
        // Example: "/x/y/conf.db" gives "conf.db".
        return File(path).name
    }

    private fun ensureOpened() {
        if (database == null && ConfigUtils.isValid(configTrace.state)) {
            dbPath = resolveFileName(configTrace.path)
            if (dbPath.isNotEmpty()) {
                val dbFile = context.getDatabasePath(dbPath)
                // Unless getDatabasePath returns null, a missing file is not opened, so such a
                // query returns an empty list.
                if (dbFile == null || dbFile.exists()) {
                    openDatabase()
                }
            }
        }
    }

    private fun buildQueryParams(query: QueryParams): QueryParam {
        return when {
            // queryMap takes precedence; likeMap is used only when queryMap is null or empty.
            !query.queryMap.isNullOrEmpty() -> buildQuery("=", query.queryMap)
            !query.likeMap.isNullOrEmpty() -> buildQuery("LIKE", query.likeMap)
            else -> QueryParam()
        }
    }

    private fun openDatabase() {
        // Double-checked locking; database is @Volatile so other threads see the assigned
        // instance.
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database = Database(
                        context, DbConfig(
                            dbPath, 1, arrayOf(
                                CoreEntity::class.java
                            )
                        )
                    )
                }
            }
        }
    }

    private fun closeDatabase() {
        database?.close()
        // Clearing the reference lets ensureOpened open the database again on the next query.
        database = null
    }

    override fun queryEntities(query: QueryParams): List<CoreEntity> {
        // Invalid state, no rows, a missing file and exceptions all end in an empty list.
        if (!ConfigUtils.isValid(configTrace.state)) return emptyList()
        try {
            // Counted before opening, under the lock that the closing query holds, so a concurrent
            // query's finally does not close the database while this one uses it.
            synchronized(this) {
                activeQueries.incrementAndGet()
                ensureOpened()
            }
            // database is still null here when the file is missing.
            return database?.query(buildQueryParams(query), CoreEntity::class.java)
                ?.takeIf { it.isNotEmpty() }
                ?.map {
                    // Rows are copied with id 0L, so the stored id is not passed on.
                    CoreEntity(
                        0L,
                        data1 = it.data1,
                        data2 = it.data2,
                        data3 = it.data3,
                        data4 = it.data4,
                        data5 = it.data5,
                        data6 = it.data6,
                        data7 = it.data7,
                        data8 = it.data8,
                        data9 = it.data9,
                        data10 = it.data10,

                        data11 = it.data11,
                        data12 = it.data12,
                        data13 = it.data13,
                        data14 = it.data14,
                        data15 = it.data15,
                        data16 = it.data16,

                        data17 = it.data17,
                        data18 = it.data18,
                        data19 = it.data19,
                        data20 = it.data20

                    )
                }
                ?: emptyList()
        } catch (e: Exception) {
            CloudLog.error(logTag, "queryEntities error ,message : ${e.message}")
        } finally {
            synchronized(this) {
                // Runs even after an exception or a failed open, under the same lock as the
                // increment, so the count returns to zero and the last query closes.
                if (activeQueries.decrementAndGet() <= 0) closeDatabase()
            }
        }
        return emptyList()
    }

    // Switches to a new database file that already exists; otherwise type -1 is reported asynchronously.
    override fun updateConfig(configId: String, type: Int, path: String) {
        val dbName = resolveFileName(path)
        val dbFile =
            if (dbName.isNotEmpty() && dbName != dbPath) context.getDatabasePath(dbName) else null

        // The open database is not closed here; the new name applies when it is next opened.
        if (dbFile?.exists() == true) dbPath = dbName
        else if (type == -1) TaskDispatcher.post { configTrace.updateCallback.onConfigUpdated(configId, 1, File(path)) }

        // configTrace is updated whether or not the new file exists.
        if (configTrace.type != type || configTrace.path != path) {
            configTrace.type = type
            configTrace.path = path
        }
    }
}
