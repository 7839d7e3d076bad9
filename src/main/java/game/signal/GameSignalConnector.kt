/*
 * Connects the host app to a signal service in another app over a bound AIDL interface, suspending
 * callers until the binding completes or five seconds pass. sendGameInfo runs one-time setup,
 * settles whether the service is supported, then sends its call through constructConnection.
 * constructConnection binds on demand and parks the caller's continuation in pendingContinuations.
 * The ServiceConnection callback registers a listener that forwards log switch changes to
 * LogBridge, marks the state bound and resumes the parked callers. releaseService unregisters that
 * listener and then unbinds.
 */
package game.signal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.os.Bundle
import android.util.Log
import app.log.LogBridge
import app.log.SignalLog
import game.signal.aidl.ILogListener
import game.signal.aidl.ISignalService
import game.signal.util.SignalHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object GameSignalConnector {

    private const val TAG = "SignalSdk"

    /**
     * Null means undecided. False makes every constructConnection return null without binding.
     * Once non-null, querySupport never asks again.
     */
    private var supported: Boolean? = null
    @Volatile
    private var isBound: Boolean = false
    private var serverVersionCode: Int = 0
    /**
     * Callers waiting in constructConnection. The binder-thread callback iterates the list while
     * coroutines add to it, hence the copy-on-write list.
     */
    private val pendingContinuations = CopyOnWriteArrayList<CancellableContinuation<Unit?>>()

    private var service: ISignalService? = null
    @Volatile
    private var initialized = false

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: android.os.IBinder?) {
            val result = runCatching {
                GameSignalConnector.service = ISignalService.Stub.asInterface(service)
                // Falls back to 1 only when the proxy is null.
                serverVersionCode = GameSignalConnector.service?.serverVersionCode ?: 1
                GameSignalConnector.service?.registerListener(logListener)
                // isBound is set only after the listener registration succeeds; a failed setup
                // releases its binding below, so later calls bind again.
                isBound = true
            }
            if (result.isFailure) {
                SignalHelper.call(TAG, "unbindService") {
                    SignalEnvironment.appContext?.unbindService(this)
                }
            }
            SignalLog.debug(
                TAG,
                "onServiceConnected $result, serverVersionCode: $serverVersionCode"
            )
            // On success each waiter gets Unit. On failure it gets null, and constructConnection
            // then uses isBound to tell them apart. Continuations already cancelled by the timeout
            // are skipped.
            pendingContinuations.forEach { continuation ->
                if (continuation.isActive) continuation.resumeWith(if (result.isSuccess) result else Result.success(null))
            }
            pendingContinuations.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            SignalLog.debug(TAG, "onServiceDisconnected")
            // Clearing isBound makes the next constructConnection bind again.
            isBound = false
            service = null
        }
    }

    /**
     * Called by the service on a binder thread whenever its log switches change.
     */
    private val logListener = object : ILogListener.Stub() {
        override fun onLogStateChange(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
            Log.i(
                TAG,
                "onLogStateChange isQELogOn: $isQELogOn, isQELogOnMTK: $isQELogOnMTK"
            )
            LogBridge.setLogSwitches(isQELogOn, isQELogOnMTK)
        }
    }

    suspend fun sendGameInfo(
        context: Context,
        gameId: String,
        json: String
    ): Unit? {
        SignalLog.debug(TAG, "sendGameInfo $gameId, json: $json")
        initOnce(context)
        querySupport()
        // Yields null when the service is unsupported, the bind times out or the call throws.
        return constructConnection {
            SignalHelper.call(TAG, "sendGameInfo") {
                service?.sendInfo(gameId, json)
            }
        }
    }

    /**
     * 创建连接
     */
    private suspend fun <T> constructConnection(run: () -> T?): T? {
        SignalLog.debug(TAG, "constructConnection isBind: $isBound")
        // Only an explicit false short-circuits; while undecided (null), binding is still
        // attempted.
        if (supported == false) {
            SignalLog.info(TAG, "checkConnection isSupport is false!")
            return null
        }

        if (!isBound) {
            // bindGameService is called inside the suspend block, so the continuation is already
            // registered when onServiceConnected fires. After 5000 ms without a callback, the
            // block is cancelled and yields null.
            val connectResult = withTimeoutOrNull(5000L) {
                suspendCancellableCoroutine<Unit?> { cont ->
                    pendingContinuations.add(cont)
                    bindGameService()
                }
            }

            SignalLog.debug(TAG, "constructConnection score: $connectResult, isBind: $isBound")
            // A null result alone is not a failure: the connection may have completed just as the
            // timeout fired, so isBound is checked too.
            if (connectResult == null && !isBound) {
                SignalLog.error(TAG, "bind game signal service timeout!")
                return null
            }
        }
        return tryDoOnBind(run)
    }

    /**
     * Any Exception from run, including a RemoteException from a dead binder, becomes null instead
     * of reaching the caller.
     */
    private fun <T> tryDoOnBind(run: () -> T?): T? {
        return try {
            run()
        } catch (e: Exception) {
            SignalLog.error(TAG, "constructConnection tryDoOnBind error.", e)
            null
        }
    }

    /**
     * SignalEnvironment must be set up before querySupport and bindGameService read its
     * appContext.
     */
    private fun initOnce(context: Context) {
        if (!initialized) {
            SignalEnvironment.init(context)
            val packageName = context.packageName
            SignalLog.plantProcessTree(packageName)
            initialized = true
        }
    }

    private suspend fun querySupport(): Boolean {
        if (supported != null) return supported!!
        val accessoryAppInstalled = isAccessoryAppInstalled(SignalEnvironment.appContext)
        // A failed connection or a null support answer leaves supported null, so the next
        // sendGameInfo asks again. The return then treats null as supported.
        supported = if (!accessoryAppInstalled) {
            false
        } else {
            constructConnection {
                SignalHelper.call(TAG, "isSupport") {
                    service?.support
                }
            }
        }
        SignalLog.debug(TAG, "isSupport $supported, installAssApk: $accessoryAppInstalled")
        return supported ?: true
    }

    private fun isAccessoryAppInstalled(context: Context?): Boolean {
        val packageInfo: PackageInfo? = if (context != null) {
            try {
                // A missing package throws NameNotFoundException, which is caught and reported as
                // not installed. A null context also gives false.
                context.packageManager?.getPackageInfo("com.oplus.games", 0)
            } catch (e: Exception) {
                SignalLog.error(TAG, "isInstallAccApk Exception:$e")
                return false
            }
        } else {
            null
        }
        return packageInfo != null
    }

    fun bindGameService() {
        Log.d(TAG, "bindGameService isBind: $isBound")
        // The bindService result is only logged, so a refused bind leaves waiters to hit the
        // five-second timeout.
        if (isBound) return

        val intent = Intent().apply {
            component = ComponentName(
                "com.oplus.games",
                "com.oplus.signal.SignalService"
            )
            action = "android.intent.action.SignalSdk"
        }
        // Tells the service the calling package (empty when no context is set) and the interface
        // version 1.
        intent.putExtras(Bundle().apply {
            putString("package_name", SignalEnvironment.appContext?.packageName ?: "")
            putInt("aidl_version", 1)
        })
        val result = runCatching {
            SignalEnvironment.appContext?.bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
        SignalLog.debug(TAG, "bindGameService score: $result")
    }

    suspend fun releaseService() {
        SignalLog.debug(TAG, "release isBind: $isBound")
        // The listener is unregistered while the binding still exists, and only then released.
        if (!isBound) return
        awaitRelease()
        unbindService()
    }

    fun unbindService() {
        SignalLog.debug(TAG, "unbindService isBind: $isBound")
        // A client-initiated unbind does not trigger onServiceDisconnected, so isBound has to be
        // cleared here.
        if (isBound) {
            SignalHelper.call(TAG, "unbindService") {
                SignalEnvironment.appContext?.unbindService(serviceConnection)
                isBound = false
            }
        }
    }

    suspend fun awaitRelease() {
        // Goes through constructConnection, so if the service is not bound it binds first just to
        // unregister.
        constructConnection {
            SignalHelper.call(TAG, "unregisterAssistantCallback") {
                service?.unregisterListener(logListener).apply {
                    SignalLog.info(TAG, "unregisterAssistantCallback score: $this")
                }
            }
        }
    }
}
