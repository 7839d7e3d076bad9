/*
 * Checks that SignalLog writes to the Signal-> tag only while a LogBridge switch is on, with a
 * process prefix, and that an error with a throwable writes the message and then a line built from
 * the throwable.
 */
package app.log

import android.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignalLogTest {

    /**
     * Turns both switches off so a switch left on cannot carry over into other tests.
     */
    @After
    fun switchesOff() = LogBridge.setLogSwitches(false, false)

    private fun lines(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun writesOnlyWhileASwitchIsOnWithProcessPrefix() {
        // For this process name the lines below are expected to carry the prefix [f].
        SignalLog.plantProcessTree("com.example:feature")
        SignalLog.debug("Quiet", "not written")
        assertTrue(lines("Signal->Quiet").isEmpty())

        LogBridge.setLogSwitches(false, true)
        SignalLog.info("Conn", "state %d", 3)
        SignalLog.error("Conn", "failed", IllegalStateException("boom"))
        val written = lines("Signal->Conn")
        assertTrue(written.contains(Log.INFO to "[f] state 3"))
        assertTrue(written.contains(Log.ERROR to "[f] failed"))
        assertTrue(written.contains(Log.ERROR to "[f] error - null:boom"))
        // The throwable's line comes directly after the message line.
        assertEquals(written.indexOf(Log.ERROR to "[f] failed") + 1, written.indexOf(Log.ERROR to "[f] error - null:boom"))
    }
}
