/*
 * Builds data group 1 from a simulated chip with a crafted category list. It checks that DG1File
 * reads the holder fields as stored and merges repeated categories into its restrictions map,
 * keyed in the order each category is first seen.
 */
package nl.jallavan.rdwrijbewijs.nfc.datagroups

import java.io.ByteArrayInputStream
import nl.jallavan.rdwrijbewijs.ui.nfc.NfcFragmentTest.Companion.holder
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.chip.LicenceCategory
import stubs.chip.LicenceRestriction
import stubs.chip.SimulatedLicenceChip

class DG1FileTest {
    @Test
    fun readsTheHolderAndMergesRepeatedCategoriesInFirstSeenOrder() {
        // B carries one restriction here. It comes back at the end of the list with an earlier
        // begin date and two more restrictions.
        val b = LicenceCategory("B", "05061990", "01022031", listOf(LicenceRestriction("95", value = "01.02.2030")))
        // 12 entries (a count that reads differently as BCD and as binary); B comes back at the end.
        val categories = listOf(b, LicenceCategory("AM", "01022021", "01022031")) +
            List(8) { LicenceCategory("C1", "0303200$it", "03032028") } +
            b.copy(begin = "01011999", restrictions = listOf(LicenceRestriction("01.01"), LicenceRestriction("71", "", "NL1")))
        val dg1 = DG1File(ByteArrayInputStream(SimulatedLicenceChip.dataGroup(1, holder.copy(categories = categories))))

        // Holder fields come back as raw strings: dates stay eight digits, unformatted.
        assertEquals(
            "NLD|De Vries|Jan Pieter|17031985|Utrecht|01022021|01022031|Gemeente Utrecht|5123456789",
            dg1.run {
                listOf(issuingMemberState, surname, firstName, dateOfBirth, placeOfBirth, dateOfIssue, dateOfExpiry, issuingAuthority, documentNumber)
            }.joinToString("|")
        )
        // The merged B keeps its first begin date, 05061990, and appends the later entry's
        // restrictions after its own. The eight C1 entries collapse into one that keeps the first
        // begin date, 03032000. 01.01 has no value, so it prints as the code and a space.
        assertEquals(
            listOf("B 05061990-01022031 [95 01.02.2030, 01.01 , 71 NL1]", "AM 01022021-01022031 []", "C1 03032000-03032028 []"),
            dg1.restrictions.map { (key, c) ->
                "$key ${c.beginDate}-${c.endDate} ${c.restrictions.map { "${it.getCodeAsString()} ${it.getValueAsString()}" }}"
            }
        )
    }
}
