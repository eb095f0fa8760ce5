/*
 * Carries the one required qrCode string into the NFC screen's navigation arguments. toBundle
 * writes it under the "qrCode" key, and fromBundle reads the same key back.
 */
package nl.jallavan.rdwrijbewijs.ui.nfc

import android.os.Bundle
import androidx.navigation.NavArgs

data class NfcFragmentArgs(
    val qrCode: String
) : NavArgs {
    @Suppress("CyclomaticComplexMethod")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("qrCode", this.qrCode)
        return result
    }

    @Suppress("CyclomaticComplexMethod")
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): NfcFragmentArgs {
            // Sets the bundle's class loader to this class's loader before any value is read from
            // it.
            bundle.classLoader = NfcFragmentArgs::class.java.classLoader
            val __qrCode : String?
            if (bundle.containsKey("qrCode")) {
                __qrCode = bundle.getString("qrCode")
                if (__qrCode == null) {
                    throw IllegalArgumentException("Argument \"qrCode\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"qrCode\" is missing and does not have an android:defaultValue")
            }
            return NfcFragmentArgs(__qrCode)
        }
    }
}
