package httpdns.dao

internal object NoopActionH : () -> Unit {
    /**
     * Does nothing; usable where a () -> Unit action is required.
     */
    override fun invoke() {
    }
}
