/*
 * Stand-in for the games app's signal service: a Binder that keeps what the game sends it and
 * tells registered log listeners of log switch changes. Examples and tests register it through
 * Robolectric for the component that GameSignalConnector binds.
 */
package standin

import game.signal.aidl.ILogListener
import game.signal.aidl.ISignalService
import java.util.concurrent.CopyOnWriteArrayList

class GamesAppSignalService(
    private val versionCode: Int = 1,
    private val supported: Boolean = true
) : ISignalService.Stub() {

    val received = CopyOnWriteArrayList<Pair<String, String>>()
    val listeners = CopyOnWriteArrayList<ILogListener>()

    override fun getServerVersionCode(): Int = versionCode

    override fun getSupport(): Boolean = supported

    override fun sendInfo(gameId: String, json: String) {
        received.add(gameId to json)
    }

    override fun registerListener(listener: ILogListener) {
        listeners.add(listener)
    }

    override fun unregisterListener(listener: ILogListener) {
        listeners.removeIf { it.asBinder() == listener.asBinder() }
    }

    fun setLogState(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
        listeners.forEach { it.onLogStateChange(isQELogOn, isQELogOnMTK) }
    }
}
