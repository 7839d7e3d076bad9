package examples

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.util.Base64
import app.brand.getBrandNames
import app.log.LogBridge
import app.log.SignalLog
import app.route.device.RouteDataEncoder
import game.signal.GameSignalConnector
import identifier.Pgl.Dispatcher
import identifier.Pgl.IdentifierClient
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.GamesAppSignalService
import standin.IdentifierServiceBinder
import java.util.concurrent.CompletableFuture

/** Runs each small part once, as the app would, and prints what it got. */
@RunWith(RobolectricTestRunner::class)
class SmallPartsExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("brand names: ${getBrandNames()}")

        val routeData = RouteDataEncoder.buildRouteData(app.packageName, "token-1", "1.0.3", null)
        println("route data: $routeData")
        println("  decoded: ${String(Base64.decode(routeData, Base64.NO_WRAP)).replace('\u0001', '|')}")

        SignalLog.plantProcessTree("${app.packageName}:feature")
        LogBridge.setLogSwitches(true, false)
        SignalLog.info("Example", "signal log %s", "written")
        println("signal log: ${ShadowLog.getLogsForTag("Signal->Example").map { it.msg }}")

        println("game info, games app not installed: ${runBlocking { GameSignalConnector.sendGameInfo(app, "g1", "{}") }}")
        // Clears the connector's cached support answer, so that the next call checks again and
        // finds the games app installed below.
        GameSignalConnector::class.java.getDeclaredField("supported").apply { isAccessible = true }.set(null, null)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.oplus.games" })
        val gamesApp = GamesAppSignalService()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.oplus.games", "signal"), gamesApp)
        // Makes bindService call onServiceConnected at once, so the connector's binding completes
        // inside runBlocking.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        println("game info, games app installed: ${runBlocking { GameSignalConnector.sendGameInfo(app, "g1", "{\"fps\":60}") }}")
        println("  the games app received: ${gamesApp.received}")
        runBlocking { GameSignalConnector.releaseService() }
        println("  listeners after release: ${gamesApp.listeners.size}")

        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("identifier", "service"), IdentifierServiceBinder(Dispatcher.PLACEHOLDER))
        // fetchIdentifier is called on a pool thread here. The last line calls it on the test's
        // main thread and prints the exception it throws, or null if none.
        val identifier = CompletableFuture.supplyAsync {
            IdentifierClient(app).fetchIdentifier { println("  callback heard: $it") }
        }.get()
        println("identifier: $identifier")
        println("identifier on the main thread: ${runCatching { IdentifierClient(app).fetchIdentifier(null) }.exceptionOrNull()}")
    }
}
