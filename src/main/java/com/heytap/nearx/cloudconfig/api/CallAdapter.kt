package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Type

/** Runs one config service method: queries the config [configId] and returns what the method declares. */
interface CallAdapter<T, R> {
    /**
     * configId may be null; args are the call's arguments in order, and the result may be null.
     */
    fun adapt(configId: String?, methodParams: MethodParams, args: Array<Any>): R?

    /** Gives the adapter for a method's return type, or null to let the next factory try. */
    abstract class CallAdapterFactory {
        abstract fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): CallAdapter<*, *>?
    }
}
