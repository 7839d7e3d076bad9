package game.signal

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.util.Log
import app.log.SignalLog
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.GamesAppSignalService

@RunWith(RobolectricTestRunner::class)
class GameSignalConnectorTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /** The support answer is cached for the life of the process: each test starts as a new process would. */
    @Before
    fun newProcess() {
        GameSignalConnector::class.java.getDeclaredField("supported").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun sendsGameInfoToTheGamesAppAndReleases() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.oplus.games" })
        val service = GamesAppSignalService()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.oplus.games", "svc"), service)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)

        // A successful send returns Unit, so this assertion tells it apart from the null answer of
        // the uninstalled case.
        assertEquals(Unit, runBlocking { GameSignalConnector.sendGameInfo(app, "game-7", "{\"fps\":60}") })
        assertEquals(listOf("game-7" to "{\"fps\":60}"), service.received)

        // Switching debug logging on through the service must reach SignalLog, so the
        // Signal->Probe debug line appears. It is switched off again afterwards so that later
        // logging is unaffected.
        service.setLogState(true, false)
        SignalLog.debug("Probe", "on")
        assertTrue(ShadowLog.getLogsForTag("Signal->Probe").any { it.type == Log.DEBUG && it.msg.endsWith("on") })
        service.setLogState(false, false)

        runBlocking { GameSignalConnector.releaseService() }
        assertTrue(service.listeners.isEmpty())
        // The release must unbind exactly one connection, the one made by the send above.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun gamesAppNotInstalledAnswersNull() {
        assertNull(runBlocking { GameSignalConnector.sendGameInfo(app, "game-7", "{}") })
    }
}
