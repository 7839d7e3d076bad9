/*
 * Maps entity classes to SQLite tables by reflection. The open helper builds one table per
 * configured class from the fields storedFields finds, and rebuilds them on an upgrade. Writes go
 * only through the DbOperator handed to a TransactionCallback inside doTransaction, which turns
 * each entity into ContentValues with toValues. Reads go through query, which builds entities and
 * fills them column by column with readColumn. Both directions use columnName and tableName, so a
 * field renamed by Column is read back from the column it was written to.
 */
package netlib.core.storage.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import netlib.core.storage.db.query.QueryParam
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * A small entity mapper over android.database.sqlite: each entity class of the config gets a table
 * named after the class, with an `_id` key and one column per stored field (the field's name, or
 * its [Column] name, UNIQUE where [Column] says). Fields of String, number, Boolean and ByteArray
 * types are stored; static, transient and other fields are not. Entities are built through their no-argument constructor.
 * Failures are thrown to the caller.
 */
class Database(context: Context, private val config: DbConfig) {

    private val helper = object : SQLiteOpenHelper(context, config.dbName, null, config.dbVersion) {
        override fun onCreate(db: SQLiteDatabase) {
            // Each column part starts with a comma so it follows the key column. For example, an
            // entity Host with name: String and @Column(unique = true) ip: String gives CREATE
            // TABLE IF NOT EXISTS Host (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip TEXT
            // UNIQUE).
            config.entityClasses.distinct().forEach { clazz ->
                val columns = storedFields(clazz).joinToString("") {
                    ", ${columnName(it)} ${sqlType(it.type)}" + if (it.getAnnotation(Column::class.java)?.unique == true) " UNIQUE" else ""
                }
                db.execSQL("CREATE TABLE IF NOT EXISTS ${tableName(clazz)} (_id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // On an upgrade every table is dropped with its rows and created again from the
            // current fields, so no stored data survives it.
            config.entityClasses.distinct().forEach { db.execSQL("DROP TABLE IF EXISTS ${tableName(it)}") }
            onCreate(db)
        }
    }

    private val operator = object : DbOperator {
        override fun insert(entities: List<Any>, type: DbOperator.InsertType): List<Long>? {
            val db = helper.writableDatabase
            // Each entity goes to the table of its own runtime class, and the ids come back in
            // list order. With CONFLICT_REPLACE, a row holding the same UNIQUE value is deleted
            // and the new row gets a fresh id.
            return entities.map { db.insertWithOnConflict(tableName(it.javaClass), null, toValues(it), type.conflictAlgorithm) }
        }

        // No where arguments are bound, so values must be written into the where text itself.
        override fun delete(where: String, clazz: Class<*>): Int =
            helper.writableDatabase.delete(tableName(clazz), where, null)

        override fun update(values: ContentValues, where: String, clazz: Class<*>): Int =
            helper.writableDatabase.update(tableName(clazz), values, where, null)
    }

    /**
     * Runs [callback] in one transaction, committed when it returns true.
     */
    fun doTransaction(callback: TransactionCallback) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // endTransaction in finally rolls back when the callback returns false or throws; a
            // thrown exception still reaches the caller.
            if (callback.onTransaction(operator)) db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * @return the matching rows of [clazz]'s table as entities
     */
    fun <T> query(param: QueryParam, clazz: Class<T>): List<T>? {
        val cursor = helper.writableDatabase.query(
            param.distinct, tableName(clazz), param.columns, param.selection, param.selectionArgs,
            param.groupBy, param.having, param.orderBy, param.limit
        )
        return cursor.use { c ->
            val fields = storedFields(clazz).map { it to c.getColumnIndex(columnName(it)) }.filter { it.second >= 0 }
            // Needs a no-argument constructor, private ones included; a Kotlin class such as
            // IpInfo whose parameters all have defaults has one.
            val constructor = clazz.getDeclaredConstructor().apply { isAccessible = true }
            val list = ArrayList<T>(c.count)
            while (c.moveToNext()) {
                val entity = constructor.newInstance()
                fields.forEach { (field, index) -> readColumn(c, index, field, entity) }
                list.add(entity)
            }
            list
        }
    }

    fun close() {
        helper.close()
    }

    private companion object {
        /**
         * Both primitive and boxed classes are listed, since Int fields are int and Int? fields
         * are Integer on the JVM.
         */
        val STORED_TYPES = setOf(
            String::class.java, ByteArray::class.java,
            Int::class.javaPrimitiveType, Int::class.javaObjectType,
            Long::class.javaPrimitiveType, Long::class.javaObjectType,
            Short::class.javaPrimitiveType, Short::class.javaObjectType,
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType,
            Float::class.javaPrimitiveType, Float::class.javaObjectType,
            Double::class.javaPrimitiveType, Double::class.javaObjectType
        )

        fun tableName(clazz: Class<*>): String = clazz.simpleName

        /**
         * An empty Column name means the field name; IpInfo.dnUnitSet is stored as dn_unit_set.
         */
        fun columnName(field: Field): String =
            field.getAnnotation(Column::class.java)?.name?.takeIf { it.isNotEmpty() } ?: field.name

        /**
         * Walks the class and its superclasses up to Object, own fields first, so inherited fields
         * are stored too. A field named _id is left out so it cannot clash with the key column.
         */
        fun storedFields(clazz: Class<*>): List<Field> =
            generateSequence<Class<*>>(clazz) { it.superclass }
                .takeWhile { it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter {
                    !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) &&
                        !it.isSynthetic && it.type in STORED_TYPES && it.name != "_id"
                }
                .onEach { it.isAccessible = true }
                .toList()

        fun sqlType(type: Class<*>): String = when (type) {
            String::class.java -> "TEXT"
            ByteArray::class.java -> "BLOB"
            Float::class.javaPrimitiveType, Float::class.javaObjectType,
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> "REAL"
            else -> "INTEGER"
        }

        fun toValues(entity: Any): ContentValues {
            val values = ContentValues()
            storedFields(entity.javaClass).forEach { field ->
                val key = columnName(field)
                when (val value = field.get(entity)) {
                    null -> values.putNull(key)
                    is String -> values.put(key, value)
                    is Int -> values.put(key, value)
                    is Long -> values.put(key, value)
                    is Short -> values.put(key, value)
                    is Boolean -> values.put(key, value)
                    is Float -> values.put(key, value)
                    is Double -> values.put(key, value)
                    is ByteArray -> values.put(key, value)
                }
            }
            return values
        }

        fun readColumn(cursor: Cursor, index: Int, field: Field, entity: Any?) {
            if (cursor.isNull(index)) {
                // A primitive field can't take null, so SQL NULL leaves it at its constructor
                // value.
                if (!field.type.isPrimitive) field.set(entity, null)
                return
            }
            val value: Any? = when (field.type) {
                String::class.java -> cursor.getString(index)
                ByteArray::class.java -> cursor.getBlob(index)
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(index)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> cursor.getShort(index)
                // Booleans are stored as 1 or 0 and read back through the integer: any non-zero
                // value reads as true.
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(index)
                else -> cursor.getDouble(index)
            }
            field.set(entity, value)
        }
    }
}
