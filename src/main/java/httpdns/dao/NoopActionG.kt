package httpdns.dao

internal object NoopActionG : () -> Unit {
    /**
     * Does nothing; usable where a () -> Unit action is required.
     */
    override fun invoke() {
    }
}
