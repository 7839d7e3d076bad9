package com.heytap.nearx.cloudconfig.util

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/** Reflection helpers of the config services. */
object TypeUtils {
    fun getRawType(type: Type?): Class<*>? = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> null
    }

    /** The [index]th type argument; `? extends X` gives X. */
    fun getTypeArgument(index: Int, type: ParameterizedType): Type? {
        val argument = type.actualTypeArguments.getOrNull(index)
        return if (argument is WildcardType) argument.upperBounds[0] else argument
    }
}
