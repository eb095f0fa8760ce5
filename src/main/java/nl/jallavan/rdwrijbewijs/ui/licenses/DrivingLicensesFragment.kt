/*
 * Hosts the swipeable list of licence pages, with a toolbar installed as the activity's action
 * bar. onCreateView inflates the layout and sets the toolbar. onViewCreated then gives the
 * ViewPager a LicensePagerAdapter and links the TabLayout to it, so the tabs take their labels
 * from the adapter's page titles.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import nl.jallavan.rdwrijbewijs.R

class DrivingLicensesFragment : Fragment() {
	private var snackbar: Snackbar? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_drivinglicenses, container, false)

		val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
		(activity as AppCompatActivity).setSupportActionBar(toolbar)

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// childFragmentManager makes the page fragments children of this fragment, so their
		// lifecycle follows it.
		val adapter: LicensePagerAdapter = LicensePagerAdapter(childFragmentManager)
		requireView().findViewById<ViewPager>(R.id.drivingLicensesViewPager).adapter = adapter
		requireView().findViewById<TabLayout>(R.id.drivingLicenseTabLayout)
				.setupWithViewPager(requireView().findViewById(R.id.drivingLicensesViewPager))
	}

	override fun onPause() {
		super.onPause()

		snackbar?.dismiss()
	}
}
