package nl.jallavan.rdwrijbewijs.ui.nfc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates the NfcViewModel for the scanned QR code, which holds the licence's MRZ.
 */
class NfcViewModelVMFactory(private val qrCode: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = NfcViewModel(qrCode) as T
}
