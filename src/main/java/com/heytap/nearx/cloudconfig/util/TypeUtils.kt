package com.heytap.nearx.cloudconfig.util

import android.content.Context
import com.heytap.nearx.cloudconfig.params.DeviceInfo
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/** Reflection helpers of the config services. */
object TypeUtils {
    /**
     * A generic array gives its component's raw array class (List<String>[] gives List[]); a
     * wildcard uses its first upper bound.
     */
    fun getRawType(type: Type?): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> throw IllegalArgumentException("not a class or parameterized type: $type")
    }

    /** The [index]th type argument; `? extends X` gives X. */
    fun getTypeArgument(index: Int, type: ParameterizedType): Type {
        // Throws IndexOutOfBoundsException when index is not below the argument count.
        val argument = type.actualTypeArguments[index]
        // `? super X` has upper bound Object, so it gives Object.
        return if (argument is WildcardType) argument.upperBounds[0] else argument
    }

    /** Whether [type] holds a type variable or a wildcard anywhere. */
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        else -> true
    }

    /** The error of a service method's parameter [index]: [message] formatted with [args]. */
    fun methodError(method: Method, index: Int, message: String, vararg args: Any?): IllegalArgumentException =
        IllegalArgumentException(String.format(message, *args) + " (parameter #${index + 1})\n    for method ${method.declaringClass.simpleName}.${method.name}")

    /**
     * Any connected network counts, whatever its type.
     */
    fun isConnected(context: Context): Boolean = DeviceInfo.getNetworkType(context) != "UNKNOWN"
}
