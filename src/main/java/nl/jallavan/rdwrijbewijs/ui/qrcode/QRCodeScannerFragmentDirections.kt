/*
 * Builds the navigation request from the scanner screen to the NFC screen. The companion factory
 * wraps qrCode in a private NavDirections whose action id picks the route and whose bundle uses
 * the "qrCode" key that NfcFragmentArgs.fromBundle reads.
 */
package nl.jallavan.rdwrijbewijs.ui.qrcode

import android.os.Bundle
import androidx.navigation.NavDirections
import nl.jallavan.rdwrijbewijs.R

class QRCodeScannerFragmentDirections private constructor() {
    private data class ActionQRCodeScannerFragmentToNfcFragment(
        val qrCode: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_QRCodeScannerFragment_to_nfcFragment

        @Suppress("CyclomaticComplexMethod")
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("qrCode", this.qrCode)
            return result
        }
    }

    companion object {
        fun actionQRCodeScannerFragmentToNfcFragment(qrCode: String): NavDirections =
            ActionQRCodeScannerFragmentToNfcFragment(qrCode)
    }
}
