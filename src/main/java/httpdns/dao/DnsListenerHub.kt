package httpdns.dao

import httpdns.core.api.DnsListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Forwards DNS updates to every registered listener.
 * Listeners are held as WeakReferences.
 */
object DnsListenerHub : DnsListener {

    /**
     * Copy-on-write lets listeners be added while a dispatch is iterating; each iteration sees a
     * snapshot taken when it began.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<DnsListener>>()

    fun addListener(listener: DnsListener) {
        // References whose listener has been collected are dropped here.
        listeners.removeIf { it.get() == null }
        listeners.add(WeakReference(listener))
    }

    override fun onHostIpsUpdated(host: String, ips: List<String>) {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val listenerRef = iterator.next()
            // A listener that has been collected yields null and is skipped; its dead reference
            // stays in the list until the next addListener.
            listenerRef.get()?.onHostIpsUpdated(host, ips)
        }
    }

    override fun onHostsUpdated(hosts: List<String>) {
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val listenerRef = iterator.next()
            // Same snapshot dispatch as for single-host updates.
            listenerRef.get()?.onHostsUpdated(hosts)
        }
    }
}
