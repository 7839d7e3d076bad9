package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.adapter.EntityConverterImpl
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Type

/** Turns a stored value into what a config service returns. */
interface Converter<In, Out> {
    /**
     * Null when the value converts to nothing.
     */
    fun convert(value: In): Out?

    /** Finds the converter from one type to another, or null. */
    abstract class Factory {
        // The default finds nothing, so a factory that does not override this declines every type
        // pair.
        open fun <In, Out> converter(cloudConfig: CloudConfigCtrl, inType: Type, outType: Type): Converter<In, Out>? = null
    }

    /** Converts database rows ([CoreEntity]) into entities. */
    abstract class EntityConverterFactory : Factory() {
        /**
         * Only CoreEntity input is handled; any other input type gets null. The cast is not
         * checked, so Out must match outType.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <In, Out> converter(cloudConfig: CloudConfigCtrl, inType: Type, outType: Type): Converter<In, Out>? =
            if (inType == CoreEntity::class.java) EntityConverterImpl<Out>(outType, emptyArray(), cloudConfig) as Converter<In, Out> else null
    }

    /** A builder's converter factory, asked through [adapt]. */
    abstract class ConverterFactory : Factory() {
        open fun <In, Out> adapt(cloudConfig: CloudConfigCtrl, inType: Type, outType: Type): Converter<In, Out>? = null

        /**
         * Routes every lookup to adapt, so subclasses override adapt rather than converter.
         */
        override fun <In, Out> converter(cloudConfig: CloudConfigCtrl, inType: Type, outType: Type): Converter<In, Out>? =
            adapt(cloudConfig, inType, outType)
    }
}
