/*
 * Turns stored CoreEntity rows, which carry string columns data1 to data20, into a requested type
 * T, and rewrites query maps keyed by field names into dataN column names. Scalar targets read
 * only data1. Any other class is created reflectively and filled through its FieldIndex-annotated
 * fields. The companion's ENTITY_FACTORY builds a converter only when the input type is
 * CoreEntity.
 */
package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.utils.CloudLog
import java.lang.reflect.Field
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * entityType is both the target of convert and the class whose declared fields supply the
 * FieldIndex mapping for convertQuery.
 */
class EntityConverterImpl<T>(
    private val entityType: Type,
    private val annotations: Array<Annotation>,
    private val cloudConfig: CloudConfigCtrl
) : Converter<CoreEntity, T>, QueryConverter {

    companion object {
        /**
         * Anonymous subclass that overrides nothing, so it keeps the base EntityConverterFactory
         * behaviour.
         */
        private val DEFAULT_FACTORY = object : Converter.EntityConverterFactory() {}

        private val ENTITY_FACTORY = object : Converter.ConverterFactory() {
            override fun <In, Out> adapt(
                cloudConfig: CloudConfigCtrl,
                inType: Type,
                outType: Type
            ): Converter<In, Out>? {
                // Example: adapt(ctrl, CoreEntity::class.java, MyBean::class.java) yields an
                // EntityConverterImpl<MyBean>; any other input type falls back to the base adapt.
                return when (inType) {
                    CoreEntity::class.java -> {
                        return EntityConverterImpl<Out>(outType, emptyArray(), cloudConfig) as Converter<In, Out>
                    }
                    else -> {
                        super.adapt(cloudConfig, inType, outType)
                    }
                }
            }
        }

        fun getEntityFactory(): Converter.ConverterFactory {
            return ENTITY_FACTORY
        }

        fun getDefaultFactory(): Converter.EntityConverterFactory = DEFAULT_FACTORY
    }

    // Parses a column string into the given field type; unsupported types give null.
    private fun parseValue(s: String?, cls: Type): Any? {
        // Int::class.java and the others are primitive classes, so a non-null Kotlin Int field
        // matches, while an Int? field, typed java.lang.Integer, falls to else and is left unset.
        return when (cls) {
            Short::class.java -> s?.toShortOrNull()
            // Example: "42" gives 42, "4x" gives null, so the field keeps its default.
            Int::class.java -> s?.toIntOrNull()
            Long::class.java -> s?.toLongOrNull()
            Float::class.java -> s?.toFloatOrNull()
            Double::class.java -> s?.toDoubleOrNull()
            // Never null: a missing column or any text other than "true" (case ignored) gives
            // false.
            Boolean::class.java -> s.toBoolean()
            String::class.java -> s
            else -> null
        }
    }


    // Fills the fields marked with FieldIndex from the matching dataN column.
    private fun buildEntity(entity: CoreEntity): T? = try {
        // A non-Class type such as a parameterized type throws here; the catch below then returns
        // null.
        val cls = entityType as Class<*>
        // Needs an accessible no-argument constructor; otherwise the exception is caught and null
        // is returned.
        val obj = cls.newInstance()
        if (obj != null) {
            // declaredFields excludes inherited fields, so annotated fields of a superclass are
            // never filled.
            val fields = cls.declaredFields
            for (field in fields) {
                val annotation = field.getAnnotation(FieldIndex::class.java)
                if (annotation != null) {
                    val index = annotation.index
                    // Example: @FieldIndex(index = 3) on a Long field reads data3; an index of 0
                    // or 21 gives null.
                    val value = when (index) {
                        1 -> parseValue(entity.data1, field.type)
                        2 -> parseValue(entity.data2, field.type)
                        3 -> parseValue(entity.data3, field.type)
                        4 -> parseValue(entity.data4, field.type)
                        5 -> parseValue(entity.data5, field.type)
                        6 -> parseValue(entity.data6, field.type)
                        7 -> parseValue(entity.data7, field.type)
                        8 -> parseValue(entity.data8, field.type)
                        9 -> parseValue(entity.data9, field.type)
                        10 -> parseValue(entity.data10, field.type)
                        11 -> parseValue(entity.data11, field.type)
                        12 -> parseValue(entity.data12, field.type)
                        13 -> parseValue(entity.data13, field.type)
                        14 -> parseValue(entity.data14, field.type)
                        15 -> parseValue(entity.data15, field.type)
                        16 -> parseValue(entity.data16, field.type)
                        17 -> parseValue(entity.data17, field.type)
                        18 -> parseValue(entity.data18, field.type)
                        19 -> parseValue(entity.data19, field.type)
                        20 -> parseValue(entity.data20, field.type)
                        else -> null
                    }
                    // Null results are skipped, so unparsable or unsupported columns leave the
                    // constructor's value in place.
                    if (null != value) {
                        // Allows private fields to be written.
                        field.isAccessible = true
                        field.set(obj, value)
                    }
                }
            }
        }


        obj as T
    } catch (e: Exception) {
        // Every failure is logged and turned into null rather than thrown to the caller.
        CloudLog.log("EntityConverterImpl", e.message ?: "convertToObjError")
        null
    }

    /**
     * Example: for an Int target with data1 "7" the result is 7; for an unparsable data1 it is
     * null.
     */
    override fun convert(value: CoreEntity): T? = when (entityType) {
        Short::class.java -> value.data1?.toShortOrNull() as T
        Int::class.java -> value.data1?.toIntOrNull() as T
        Long::class.java -> value.data1?.toLongOrNull() as T
        Float::class.java -> value.data1?.toFloatOrNull() as T
        Double::class.java -> value.data1?.toDoubleOrNull() as T
        Boolean::class.java -> value.data1.toBoolean() as T
        String::class.java -> value.data1 as T
        else -> buildEntity(value)
    }

    // Maps query keys given as field names to their dataN column names.
    private fun toDataColumns(value: Map<String, String>): Map<String, String> = try {
        val cls = entityType as Class<*>
        // Object is not assignable from primitive classes, and String is excluded, so scalar
        // targets pass the map through unchanged.
        if (Any::class.java.isAssignableFrom(cls) && cls != String::class.java) {
            // Example: {"name": "a"} with name annotated index 2 becomes {"data2": "a"}.
            ConcurrentHashMap<String, String>().apply {
                val matchKeys: List<Field> =
                    cls.declaredFields.filter { value.containsKey(it.name) }
                for (f in matchKeys) {
                    f.getAnnotation(FieldIndex::class.java)?.also {
                        put("data${it.index}", value[f.name].toString())
                    }

                }
            }
        } else {
            value
        }
    } catch (e: Exception) {
        // On failure the caller gets its original map back.
        CloudLog.log("EntityConverterImpl", e.message ?: "convertQueryError")
        value
    }

    override fun convertQuery(value: Map<String, String>) = toDataColumns(value)
}
