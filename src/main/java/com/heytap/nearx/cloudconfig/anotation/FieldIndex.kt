package com.heytap.nearx.cloudconfig.anotation

/** Maps an entity field to the column data[index] of a config's rows. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)
