package app.route.device

import android.os.Build
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteDataEncoderTest {

    @Test
    fun joinsSevenFieldsAndWritesNullAsText() {
        val encoded = RouteDataEncoder.buildRouteData("com.example.game", "tok", "2.1", null)
        val fields = String(Base64.decode(encoded, Base64.NO_WRAP), Charsets.UTF_8).split("\u0001")
        assertEquals(listOf("1", "2.1", "com.example.game", Build.MODEL, Build.BRAND, "tok", "null"), fields)
    }
}
