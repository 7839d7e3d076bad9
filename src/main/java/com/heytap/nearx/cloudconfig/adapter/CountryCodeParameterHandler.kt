/*
 * Adds a country code to the parameters of a cloud-config query for method parameters annotated
 * with CountryCode. The factory checks the parameter's type and builds one handler per annotated
 * parameter, storing the annotation's fieldName. On each call, apply uses the argument if it is
 * non-empty. Otherwise it uses a code resolved once per handler: the instance's region if set,
 * else the region system properties in a fixed order, else the device locale. It writes the
 * uppercased code under fieldName and "countryCode", and copies the query's host into "areaHost".
 */
package com.heytap.nearx.cloudconfig.adapter

import android.content.Context
import common.log.core.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.RegionSource
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.device.util.SystemProperties
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.Method
import java.lang.reflect.Type

class CountryCodeParameterHandler<T>(
  private val ctrl: CloudConfigCtrl,
  private val method: Method,
  private val paramIndex: Int,
  private val fieldName: String
) : ParameterHandler<T>() {

  /**
   * Resolved once per handler on first apply, then reused. A non-empty region of the instance's
   * params is used in place of the device lookup.
   */
  private val countryCodeLazy by lazy {
    ctrl.matchConditions.region.takeIf { it.isNotEmpty() } ?: resolveCountryCode(ctrl.context, ctrl.logger)
  }

  companion object {
    val factory: AnnotationParser = object : AnnotationParser {
      override fun <T> parse(
        ctrl: CloudConfigCtrl,
        method: Method,
        index: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
      ): ParameterHandler<T> {
        // Only fully resolved types pass this check; a type variable or wildcard fails the
        // interface method with an error naming the parameter index.
        if (TypeUtils.hasUnresolvableType(type)) {
          throw TypeUtils.methodError(
            method, index,
            "Parameter type must not include a type variable or wildcard: %s", type
          )
        } else if (annotation !is CountryCode) {
          throw TypeUtils.methodError(
            method, index,
            "Parameter <areaHost> must not be null or empty", type
          )
        } else {
          // The key under which apply stores the code comes from the annotation, so each annotated
          // parameter can write a different field.
          return CountryCodeParameterHandler(ctrl, method, index, annotation.fieldName)
        }
      }

      override fun supports(annotation: Annotation) = annotation is CountryCode
    }

    // Tries the region system properties in order, then the device locale; empty if none is set.
    fun resolveCountryCode(context: Context, logger: Logger?): String {
      // Each lookup has its own try block, so a failing property read is logged and the next
      // source is still tried.
      try {
        val userRegionCode =
            SystemProperties.get("persist.sys.oplus.region", "")
        if (userRegionCode.isNotEmpty()) {
          logger?.error("DynamicAreaHost", "==== getOplusCountryCode【$userRegionCode】 from UserRegionCode")
          return userRegionCode
        }
      } catch (e: Exception) {
        logger?.warn("DynamicAreaHost", e.message ?: "getUserRegionError", e)
      }
      try {
        val userRegionCode =
          SystemProperties.get(RegionSource.regionProp, "")
        if (!userRegionCode.isNullOrEmpty()) {
          logger?.error("DynamicAreaHost", "==== getCountryCode【$userRegionCode】 from UserRegionCode")
          return userRegionCode
        }
      } catch (e: Exception) {
        logger?.warn("DynamicAreaHost", e.message ?: "getUserRegionError", e)
      }

      try {
        val userPICode =
          SystemProperties.get("ro.oplus.pipeline.region", "")
        if (userPICode.isNotEmpty()) {
          logger?.error("DynamicAreaHost", "==== getPICountryCode【$userPICode】 from TrackRegionCode")
          return userPICode
        }
      } catch (e: Exception) {
        logger?.warn("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
      }

      try {
        val userRegionCode =
          SystemProperties.get(RegionSource.regionMarkProp, "")
        if (!userRegionCode.isNullOrEmpty()) {
          logger?.error("DynamicAreaHost", "==== getCountryCode【$userRegionCode】 from TrackRegionCode")
          return userRegionCode
        }
      } catch (e: Exception) {
        logger?.warn("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
      }

      try {
        val userRegionCode =
          SystemProperties.get("ro.vendor.oplus.regionmark", "")
        if (!userRegionCode.isNullOrEmpty()) {
          logger?.error("DynamicAreaHost", "==== getCountryCode【$userRegionCode】 from TrackRegionCode")
          return userRegionCode
        }
      } catch (e: Exception) {
        logger?.warn("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
      }
      // The device locale is the last source and is only read when every system property is empty
      // or unreadable.
      try {
        val countryCode =
          context.resources.configuration.locale.country
        if (!countryCode.isNullOrEmpty()) {
          logger?.error("DynamicAreaHost", "==== getCountryCode【$countryCode】 from SettingRegionCode")
          return countryCode
        }
      } catch (e: Exception) {
        logger?.warn("DynamicAreaHost", e.message ?: "getSettingRegionError", e)
      }
      // When no source yields a value, the result is empty and apply stores an empty code.
      return ""
    }
  }

  override fun apply(params: QueryParams, value: T?) {
    // A null argument, or one whose toString is empty, falls back to the lazy code. Example:
    // argument "oc" becomes "OC" and then "CN"; argument "in" becomes "IN"; a null argument on a
    // device whose region property is "de" gives "DE".
    val codeValue = (value?.takeIf { it.toString().isNotEmpty() }?.toString() ?: countryCodeLazy).run {
      uppercase()
    }.let {
        if (it == "OC") {
          "CN"
        } else {
          it
        }
    }
    // The same value goes into the raw parameter map under the annotation's field name and is also
    // added as "countryCode".
    params.parameters[fieldName] = codeValue
    params.addParam("countryCode", codeValue)
    // This relies on adapt setting params.host before it runs the handlers; otherwise the host
    // would not be available yet.
    params.addParam("areaHost", params.host)
  }
}
