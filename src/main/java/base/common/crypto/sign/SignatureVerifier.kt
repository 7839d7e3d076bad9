package base.common.crypto.sign

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks ECDSA (SHA-256) signatures against a public key given as the hex of its X.509 encoding. */
class SignatureVerifier private constructor() {

    /**
     * The single shared instance, since the constructor is private.
     */
    object Holder {
        val instance = SignatureVerifier()
    }

    /** True when [signature] (DER) signs [data] under [publicKey]; a malformed key or signature fails. */
    @OptIn(ExperimentalStdlibApi::class)
    fun verify(data: ByteArray, signature: ByteArray, publicKey: String): Boolean = try {
        // hexToByteArray throws IllegalArgumentException on odd-length or non-hex text, which is
        // caught below as a failed check.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey.hexToByteArray()))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(data)
            verify(signature)
        }
    } catch (e: GeneralSecurityException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }
}
