/*
 * Stand-in for the identifier service: a Binder that answers transaction 1 with an identifier
 * derived from the package name, signature hash and key it reads from the parcel.
 * Examples and tests register it through Robolectric.
 */
package standin

import android.os.Binder
import android.os.Parcel
import java.util.UUID

class IdentifierServiceBinder(private val descriptor: String) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(descriptor)
        val packageName = data.readString()
        val signatureHash = data.readString()
        val key = data.readString()
        reply?.writeNoException()
        reply?.writeString(UUID.nameUUIDFromBytes("$packageName|$signatureHash|$key".toByteArray()).toString())
        return true
    }
}
