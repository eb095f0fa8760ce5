/*
 * Supplies one LicensePageFragment per ModelYear, newest year first, with the year as each tab
 * title.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import nl.jallavan.rdwrijbewijs.models.ModelYear

/**
 * Only the visible page reaches the resumed state. Pages off screen stay at most started.
 */
internal class LicensePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val modelYears = ModelYear.values().sortedByDescending { it.year }

    /**
     * This is the same as modelYears.size, so positions always index into the sorted list.
     */
    override fun getCount(): Int = ModelYear.values().size

    override fun getItem(position: Int): LicensePageFragment = LicensePageFragment.newInstance(modelYears[position])

    override fun getPageTitle(position: Int): CharSequence = modelYears[position].year.toString()
}
