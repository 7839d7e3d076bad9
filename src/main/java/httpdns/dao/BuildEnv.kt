package httpdns.dao

/**
 * Build flavours; isDebug treats DEV and TEST as debug.
 */
enum class BuildEnv {
    RELEASE,
    TEST,
    DEV
}
