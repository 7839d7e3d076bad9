package netlib.core.storage.db.query

/**
 * The parts of one query, in the order of SQLiteDatabase.query; null leaves a part out.
 */
class QueryParam(
    val distinct: Boolean = false,
    val columns: Array<String>? = null,
    val selection: String? = null,
    val selectionArgs: Array<String>? = null,
    val groupBy: String? = null,
    val having: String? = null,
    val orderBy: String? = null,
    val limit: String? = null
)
