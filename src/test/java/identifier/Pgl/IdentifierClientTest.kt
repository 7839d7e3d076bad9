package identifier.Pgl

import android.app.Application
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.IdentifierServiceBinder
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class IdentifierClientTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun fetchesTheIdentifierOffTheMainThreadAndHandsItToTheCallback() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("identifier", "service"), IdentifierServiceBinder(Dispatcher.PLACEHOLDER))
        // Makes bindService call onServiceConnected at once, so the fetch does not wait on the
        // main looper.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        val heard = CompletableFuture<String>()

        val identifier = CompletableFuture.supplyAsync { IdentifierClient(app).fetchIdentifier { heard.complete(it) } }.get()

        assertNotNull(identifier)
        assertEquals(identifier, heard.get())
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test(expected = IllegalStateException::class)
    fun mainThreadCallThrows() {
        IdentifierClient(app).fetchIdentifier(null)
    }
}
