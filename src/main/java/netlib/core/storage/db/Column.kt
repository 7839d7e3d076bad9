package netlib.core.storage.db

/**
 * Gives a field a column name other than its own.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String)
