/*
 * Defines the three build environments, and marks DEV and TEST as debug builds.
 */
package httpdns.dao

enum class BuildEnv {
    RELEASE,
    TEST,
    DEV
}

fun BuildEnv.isDebug(): Boolean {
    return when (this) {
        BuildEnv.DEV, BuildEnv.TEST -> true
        BuildEnv.RELEASE -> false
    }
}
