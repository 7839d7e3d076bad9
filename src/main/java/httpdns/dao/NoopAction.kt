/*
 * A function object whose invoke does nothing and returns Unit.
 */
package httpdns.dao

internal object NoopAction : () -> Unit {
    override fun invoke() {
    }
}
