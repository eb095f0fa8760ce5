/*
 * Checks the text Restriction's toString gives and the location getLocation picks for each code.
 * The cases cover a dated value, an empty value, a missing value and a null code.
 */
package nl.jallavan.rdwrijbewijs.models

import org.junit.Assert.assertEquals
import org.junit.Test

class RestrictionTest {
    /**
     * Builds a Restriction from strings. A null code or value stays null, and the middle argument
     * is always null.
     */
    private fun r(code: String?, value: String?) = Restriction(code?.toByteArray(), null, value?.toByteArray())

    @Test
    fun textAndLocationFollowTheCode() {
        val cases = listOf(
            r("95", "01.02.2030") to "95.(01.02.30) TOP",
            r("103", "") to "103 TOP",
            r("79.02", null) to "79.02 TOP",
            r("71", "NL123") to "71.NL123 BOTTOM",
            r("62", "X") to "62.X CALCULATE",
            r("70", "12.34.5678") to "70.12.34.78 CALCULATE",
            r("78", "ABC") to "78 ABC CALCULATE",
            r("01.01", null) to "01.01 CALCULATE",
            r(null, null) to " CALCULATE"
        )
        // Each case is compared as toString, a space, then the location. For example, code 95 with
        // 01.02.2030 must read 95.(01.02.30) TOP.
        assertEquals(cases.map { it.second }, cases.map { (r, _) -> "$r ${r.getLocation()}" })
    }
}
