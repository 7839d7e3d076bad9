package httpdns.dao

/**
 * The outcome of a request made to an all-net DNS address.
 */
class ResultRecord {
    /**
     * Starts false, false, null, null until the request's outcome is recorded.
     */
    var status: Boolean = false
    var connected: Boolean = false
    var message: String? = null
    var code: Int? = null
}
