/*
 * Shows the front image of one licence model year as a single pager page, and opens the detail
 * screen when that image is tapped. newInstance stores only the year as an int argument.
 * onViewCreated turns it back into a ModelYear with fromValue, then sets the image and click
 * listener.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.navigation.findNavController

import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.ModelYear
import nl.jallavan.rdwrijbewijs.utils.frontImageResourceId

class LicensePageFragment : Fragment(R.layout.itemview_drivinglicense) {
    companion object {
        private const val ARG_YEAR: String = "year"

        fun newInstance(modelYear: ModelYear): LicensePageFragment {
            val args = Bundle()
            // Only the int year is stored, not the enum, so the page rebuilds its ModelYear from
            // this value after recreation.
            args.putInt(ARG_YEAR, modelYear.year)
            val fragment = LicensePageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without the year argument the image keeps its layout default and has no click listener.
        arguments?.takeIf { it.containsKey(ARG_YEAR) }?.let {
            val modelYear = ModelYear.fromValue(it.getInt(ARG_YEAR))
            requireView().findViewById<ImageView>(R.id.drivingLicenseImage).setImageResource(modelYear.frontImageResourceId)
            requireView().findViewById<ImageView>(R.id.drivingLicenseImage).setOnClickListener { navigateToDrivingLicenseDetailsFragment(modelYear) }
        }
    }

    private fun navigateToDrivingLicenseDetailsFragment(modelYear: ModelYear) {
        val actionToDrivingLicenseDetailsFragment = DrivingLicensesFragmentDirections.actionDrivingLicensesFragmentToDrivingLicenseDetailsFragment(modelYear)
        // If the view is already gone the call does nothing, because of the safe calls.
        view?.findNavController()?.navigate(actionToDrivingLicenseDetailsFragment)
    }
}
