package netlib.core.storage.db

/**
 * Gives a field a column name other than its own ([name]), or makes the column unique, so that a
 * replacing insert replaces the row holding the same value.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String = "", val unique: Boolean = false)
