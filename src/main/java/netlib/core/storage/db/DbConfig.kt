package netlib.core.storage.db

/**
 * Names the database file, its schema version and the entity classes that get one table each.
 */
class DbConfig(
    val dbName: String,
    val dbVersion: Int,
    val entityClasses: Array<Class<*>>
)
