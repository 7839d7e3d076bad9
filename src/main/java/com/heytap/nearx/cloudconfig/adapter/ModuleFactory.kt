package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable

/** Runs a service call's query against its config's provider. */
internal object ModuleFactory {
    fun <R> create(ctrl: CloudConfigCtrl, configId: String, observable: Boolean): Module<R> = Module(ctrl, configId, observable)

    class Module<R>(private val ctrl: CloudConfigCtrl, private val configId: String, private val observable: Boolean) {
        /**
         * Queries the provider with the handlers' values turned into columns by the entity's converter,
         * converts each row to the response type (types[2]) and shapes the result.
         */
        @Suppress("UNCHECKED_CAST")
        fun execute(queryParams: QueryParams, converter: ResultConverter): R? {
            // A lambda, so an observable call wraps the query instead of running it now.
            val query = {
                val responseType = queryParams.types[2] as Class<*>
                val columns = (ctrl.converter<CoreEntity, Any>(CoreEntity::class.java, responseType) as? QueryConverter)
                    ?.convertQuery(queryParams.parameters) ?: queryParams.parameters
                val rows = ctrl.newProvider(configId, 0)?.queryEntities(QueryParams(columns)) ?: emptyList()
                val data = rows.mapNotNull { row ->
                    if (row == null || responseType.isInstance(row)) row
                    else ctrl.converter<Any, Any>(row.javaClass, responseType)?.convert(row)
                }
                converter.convertResult<Any, Any>(queryParams, data)
            }
            return if (observable) Observable(query) as R else query() as R?
        }
    }
}
