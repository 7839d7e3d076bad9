/*
 * Turns a call on a config interface method into a cloud-config query and its result. The factory
 * reads the method's return type. An Observable return type must be parameterized, and its type
 * argument becomes the entity type; any other return type is used as the entity type directly.
 * adapt builds QueryParams, sets the host from the AreaHost service, runs each non-null parameter
 * handler on its argument, and adds "config_code". It then executes the query through a module
 * from ModuleFactory, passing this adapter as the ResultConverter.
 */
package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class RequestCallAdapter<T, R> protected constructor(
  private val ctrl: CloudConfigCtrl,
  private val returnType: Type,
  private val entityType: Type,
  private val observable: Boolean
) : CallAdapter<T, R>, ResultConverter {
  companion object {
    val factory: CallAdapter.CallAdapterFactory = object : CallAdapter.CallAdapterFactory() {
      override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        cloudConfig: CloudConfigCtrl
      ): CallAdapter<*, *>? {
        val rawType = TypeUtils.getRawType(returnType)
        // Example: a String return type gives entity String, not observable;
        // Observable<List<Item>> gives entity List, observable.
        return if (rawType != Observable::class.java) {
          RequestCallAdapter<Any, Any>(cloudConfig, returnType, rawType!!, false)
        } else {
          if (returnType !is ParameterizedType) {
            throw IllegalStateException(
              "Observable" +
                      " return type must be parameterized" +
                      " as Observable<Foo> or" +
                      " Observable<? extends Foo>"
            )
          }
          val observableType: Type =
            TypeUtils.getTypeArgument(0, returnType)!!
          RequestCallAdapter<Any, Any>(
            cloudConfig,
            returnType,
            TypeUtils.getRawType(observableType)!!,
            true
          )
        }
      }
    }
  }

  /**
   * When the entity is a List, this is the raw element type, one level deeper for Observable.
   * Example: List<Item> gives Item, and Observable<List<Item>> gives Item.
   */
  val responseType: Type
    get() = if (entityType == List::class.java) {
      var argument = TypeUtils.getTypeArgument(0, returnType as ParameterizedType)
      if (observable) {
        argument = TypeUtils.getTypeArgument(0, argument as ParameterizedType)
      }
      TypeUtils.getRawType(argument!!)!!
    } else {
      entityType
    }

  /**
   * Conversion is passed to the default converter unchanged.
   */
  override fun <ResultT, ReturnT> convertResult(queryParams: QueryParams, data: List<ResultT>?): ReturnT? {
    return ResultConverter.defaultInstance.convertResult<ResultT, ReturnT>(queryParams, data)
  }

  @Throws(IOException::class)
  override fun adapt(configId: String?, methodParams: MethodParams, args: Array<Any>): R? {
    val name = configId ?: methodParams.name
    // The types list is always ordered return type, entity type, response type.
    val queryParams = QueryParams(name, types = arrayOf(returnType, entityType, responseType).toList())
    // The host must be set before the handlers run, because the CountryCode handler copies it; it
    // is empty when no AreaHost service is registered.
    queryParams.host = ctrl.getService(AreaHost::class.java)?.host ?: ""
    // index only advances for non-null handlers, so the arguments are matched in order to the
    // non-null handlers only.
    var index = 0
    methodParams.parameterHandlers?.also { parameterHandlers ->
      parameterHandlers.forEach {
        if (it != null) {
          var arg: Any? = null
          if (args != null) {
            arg = args[index++]
          }
          it.apply(queryParams, arg)
        }
      }
    }
    // "config_code" is added after every handler, so it holds the host as set above.
    queryParams.addParam("config_code", queryParams.host)
    // The name passed in configId overrides methodParams.name for both the query and the module lookup.
    return ModuleFactory.create<R>(ctrl, configId ?: methodParams.name, observable).execute(
      queryParams,
      this
    )
  }

}
