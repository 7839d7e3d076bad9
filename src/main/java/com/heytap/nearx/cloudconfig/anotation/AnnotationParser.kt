package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Makes the handler of a service-method parameter that carries an annotation it [supports]. */
interface AnnotationParser {
    /**
     * index is the parameter's position; annotation is the supported one among annotations.
     */
    fun <T> parse(ctrl: CloudConfigCtrl, method: Method, index: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): ParameterHandler<T>

    fun supports(annotation: Annotation): Boolean
}
