/*
 * Checks NFCTagData.categoriesFront, the categories line on the licence front. Each case builds
 * data groups 1, 5, 6 and 11 from a simulated chip for the shared test holder, giving it only the
 * listed category names, and joins the result with hyphens.
 */
package nl.jallavan.rdwrijbewijs.models

import java.io.ByteArrayInputStream
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG11File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG1File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG5File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG6File
import nl.jallavan.rdwrijbewijs.ui.nfc.NfcFragmentTest.Companion.V1
import nl.jallavan.rdwrijbewijs.ui.nfc.NfcFragmentTest.Companion.holder
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.chip.LicenceCategory
import stubs.chip.SimulatedLicenceChip.Companion.dataGroup

class NFCTagDataTest {
    private fun front(vararg names: String): String {
        // Every category gets the same begin and end dates, so the cases differ only in which
        // names are held.
        val h = holder.copy(categories = names.map { LicenceCategory(it, "01012020", "01012030") })
        fun dg(n: Int) = ByteArrayInputStream(dataGroup(n, h))
        // categoriesFront is nullable. The !! turns a null into a test failure rather than the
        // string "null".
        return NFCTagData(V1, DG1File(dg(1)), DG5File(dg(5)), DG6File(dg(6)), DG11File(dg(11))).categoriesFront!!.joinToString("-")
    }

    @Test
    fun categoriesFrontShowsTheHighestHeldCategoryOfEachGroup() {
        // The expected strings line up with the cases below by position. For example, case four
        // holds C1, C, D1 and D and gives C-D, so only the higher of C1/C and of D1/D shows. The
        // last two cases, one of them with no categories, give an empty string.
        assertEquals(
            listOf("AM-A-BE-CE-DE-T", "A2-B-C1E-C-D1E-D", "A1-C1E-D1E", "C-D", "C1-D1", "", ""),
            listOf(
                front("AM", "A1", "A2", "A", "B", "BE", "C1", "C", "C1E", "CE", "D1", "D", "D1E", "DE", "T"),
                front("A1", "A2", "B", "C1", "C", "C1E", "D1", "D", "D1E"),
                front("A1", "C1", "C1E", "D1", "D1E"),
                front("C1", "C", "D1", "D"),
                front("C1", "D1"),
                front("A", "A2", "B1", "BE", "C", "CE", "D", "DE"),
                front()
            )
        )
    }
}
