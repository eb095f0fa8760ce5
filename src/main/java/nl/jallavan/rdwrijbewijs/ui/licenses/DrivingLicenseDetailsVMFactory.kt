/*
 * Hands the ViewModelProvider a DrivingLicenseDetailsViewModel for the model year given at
 * construction. create ignores modelClass and casts without a check, so this factory must only be
 * asked for that view model.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import nl.jallavan.rdwrijbewijs.models.ModelYear

/**
 * Creates the DrivingLicenseDetailsViewModel for the given model year.
 */
class DrivingLicenseDetailsVMFactory(private val modelYear: ModelYear) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        DrivingLicenseDetailsViewModel(modelYear) as T
}
