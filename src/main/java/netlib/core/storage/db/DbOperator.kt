package netlib.core.storage.db

import android.content.ContentValues

/**
 * Writes entities to their tables; where clauses are taken as written.
 */
interface DbOperator {

    enum class InsertType(val conflictAlgorithm: Int) {
        /**
         * CONFLICT_REPLACE deletes the row holding the same UNIQUE value, then inserts, so the row
         * id changes.
         */
        TYPE_INSERT_REPLACE_ON_CONFLICT(android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** @return the row ids of the inserted entities */
    fun insert(entities: List<Any>, type: InsertType): List<Long>?

    /** @return the number of rows deleted; an empty where clause deletes all rows */
    fun delete(where: String, clazz: Class<*>): Int

    /** @return the number of rows changed */
    fun update(values: ContentValues, where: String, clazz: Class<*>): Int
}
