package app.route.device

import android.os.Build
import android.util.Base64

/**
 * Assembles the route-data string and returns it base64-encoded (UTF-8).
 *
 * Field order (joined with [FIELD_SEPARATOR]):
 * <ol>
 *   <li>[PROTOCOL_VERSION] — hard-coded literal (`"1"`).</li>
 *   <li>[versionName]</li>
 *   <li>[packageName]</li>
 *   <li>[model] — [Build.MODEL].</li>
 *   <li>[brand] — [Build.BRAND].</li>
 *   <li>[token]</li>
 *   <li>[nvToken]</li>
 * </ol>
 * A null argument is written as `"null"`.
 */
object RouteDataEncoder {

    /**
     * Hard-coded literal sent as the first field of the pre-encode payload.
     */
    private const val PROTOCOL_VERSION = "1"

    /**
     * Field separator between payload columns (SOH, `0x01`).
     */
    private const val FIELD_SEPARATOR = "\u0001"

    /**
     * Builds and base64-encodes the route-data blob.
     *
     * @param packageName second-to-last-but-three field of the payload (third column).
     * @param token sixth column of the payload.
     * @param versionName second column of the payload.
     * @param nvToken last column of the payload.
     * @return base64-encoded UTF-8 payload string.
     */
    @JvmStatic
    fun buildRouteData(
        packageName: String?,
        token: String?,
        versionName: String?,
        nvToken: String?,
    ): String {
        val model = Build.MODEL
        val brand = Build.BRAND
        // A null argument is appended as the text "null", so every column is always present.
        val routeData = buildString {
            append(PROTOCOL_VERSION).append(FIELD_SEPARATOR)
            append(versionName).append(FIELD_SEPARATOR)
            append(packageName).append(FIELD_SEPARATOR)
            append(model).append(FIELD_SEPARATOR)
            append(brand).append(FIELD_SEPARATOR)
            append(token).append(FIELD_SEPARATOR)
            // The last field has no trailing separator: seven fields give exactly six SOH
            // characters. A value that itself contains SOH would be split into extra columns.
            append(nvToken)
        }
        // NO_WRAP keeps the output on one line. Base64 output is ASCII, so decoding it as UTF-8 is
        // exact. For example, 3 payload bytes become 4 characters.
        return Base64.encode(routeData.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            .toString(Charsets.UTF_8)
    }
}
