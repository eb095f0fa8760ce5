/*
 * Derives document key material from an MRZ string by trimming it and hashing it with SHA-1.
 */
package nl.jallavan.rdwrijbewijs.nfc

import java.security.MessageDigest

object NfcUtils {

    /**
     * Drops the first and last characters; "ABCDE" becomes "BCD". Strings shorter than two
     * characters throw.
     */
    fun kDoc(mrz: String): String { return mrz.substring(1, mrz.length - 1) }

    fun kSeed(kDoc: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        // Hashes the UTF-8 bytes, then keeps the first 16 of the 20 SHA-1 bytes.
        return digest.digest(kDoc.toByteArray()).take(16).toByteArray()
    }
}
