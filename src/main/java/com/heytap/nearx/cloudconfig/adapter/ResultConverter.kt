package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Shapes a query's converted rows into what the service method returns. */
interface ResultConverter {
    fun <ResultT, ReturnT> convertResult(queryParams: QueryParams, data: List<ResultT>?): ReturnT?

    companion object {
        /** A List entity gets all rows, any other entity the first one (or null). */
        val defaultInstance: ResultConverter = object : ResultConverter {
            @Suppress("UNCHECKED_CAST")
            override fun <ResultT, ReturnT> convertResult(queryParams: QueryParams, data: List<ResultT>?): ReturnT? =
                if (queryParams.types.getOrNull(1) == List::class.java) (data ?: emptyList()) as ReturnT
                else data?.firstOrNull() as ReturnT?
        }
    }
}
