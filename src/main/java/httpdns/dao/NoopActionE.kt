package httpdns.dao

internal object NoopActionE : () -> Unit {
    /**
     * Does nothing; usable where a () -> Unit action is required.
     */
    override fun invoke() {
    }
}
