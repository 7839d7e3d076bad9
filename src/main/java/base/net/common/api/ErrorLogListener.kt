package base.net.common.api

/** The app's receiver of the cloud config's error logs, registered with HeyCenter as a component. */
interface ErrorLogListener {
    /**
     * Gets the message and the error of each config failure.
     */
    fun onError(msg: String, throwable: Throwable)
}
