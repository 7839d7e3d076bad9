package com.heytap.nearx.cloudconfig.annotation

/** Marks the service-method parameter that carries a country code; [fieldName] names the entity field it queries. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CountryCode(val fieldName: String = "countryCode")
