/*
 * Robolectric tests for the NFC reading screen, run end to end. Each test launches MainActivity,
 * goes from the scanner tab to the NFC screen with an MRZ string as the scanned QR code, and holds
 * a SimulatedLicenceChip to a shadow NFC adapter through ShadowSimulatedIsoDep. Before each test a
 * CRL server stub is started and NFC is reported present and enabled. After each test the revoked
 * serials are cleared. The tests check the progress, front and back layouts, the fields and
 * category table read from the chip, the verification result, and the messages for NFC turned off,
 * a wrong MRZ and a chip that leaves the field.
 */
package nl.jallavan.rdwrijbewijs.ui.nfc

import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import nl.jallavan.rdwrijbewijs.MainActivity
import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.ui.qrcode.QRCodeScannerFragmentDirections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.chip.CrlServer
import stubs.chip.LicenceCategory
import stubs.chip.LicenceHolder
import stubs.chip.LicenceRestriction
import stubs.chip.ShadowSimulatedIsoDep
import stubs.chip.SimulatedLicenceChip
import stubs.chip.TestPki
import com.google.android.material.R as M

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSimulatedIsoDep::class])
class NfcFragmentTest {
    /**
     * Set by open, so every test must call open before it touches activity or nav.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters are re-evaluated on each use, so they follow whichever controller open created
     * last.
     */
    private val activity get() = controller.get()
    private val adapter get() = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())
    private val nav get() =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    @Before
    fun nfcOn() {
        CrlServer.start()
        // NFC is reported present and enabled before any activity is launched.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun clearRevocations() = CrlServer.revoked.clear()

    /** Launches the app, opens the scanner tab and goes on to the NFC screen as a scanned [qr] does. */
    private fun open(qr: String) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.QRCodeScannerFragment
        // Navigates with the Safe Args direction, passing qr as the scanned code, in place of
        // scanning a QR image.
        nav.navigate(QRCodeScannerFragmentDirections.actionQRCodeScannerFragmentToNfcFragment(qr))
        idle()
    }

    /** Holds [chip] to the phone; it leaves the field after [apdus] APDUs. */
    private fun tap(chip: SimulatedLicenceChip, apdus: Int = Int.MAX_VALUE) {
        // Both fields are static on the shadow. The chip and APDU budget set here apply to the
        // IsoDep of the next dispatched tag.
        ShadowSimulatedIsoDep.chip = chip
        ShadowSimulatedIsoDep.apdusLeft = apdus
        // A mock tag that advertises only ISO_DEP, with an empty extras bundle for it.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        // Delivers the tag through the shadow adapter to what the screen registered with it. The
        // looper is then drained so the read result reaches the views.
        shadowOf(adapter).dispatchTagDiscovered(tag)
        idle()
    }

    /**
     * Runs tasks already due without advancing the clock, unlike the delayed idling in the details
     * tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The root defaults to the whole window. Passing a table row limits the lookup to that row,
     * where ids repeat.
     */
    private fun text(id: Int, root: View = activity.window.decorView) = root.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reports a bitmap drawable's size as WIDTHxHEIGHT. The cast fails if the view holds any other
     * kind of drawable.
     */
    private fun size(id: Int) = (activity.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.run { "${width}x$height" }

    /**
     * Reads chip into a fresh launch opened with qr and requires the front layout to show. It
     * returns the verification text followed by the resource entry name of its left compound
     * drawable, for example the nfc_verified text and ic_check_circle_green.
     */
    private fun verification(qr: String, chip: SimulatedLicenceChip): String {
        open(qr)
        tap(chip)
        assertEquals(true, shown(R.id.frontLicenseLayout))
        val icon = shadowOf(activity.findViewById<TextView>(R.id.verifyTextView).compoundDrawables[0]).createdFromResId
        return "${text(R.id.verifyTextView)} ${activity.resources.getResourceEntryName(icon)}"
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun chipIsReadIntoTheLicenceFrontAndBackTheFlipButtonTurnsItAndBackReturnsToTheOverview() {
        open(V1)
        // Before any tap only the progress layout shows, with neither the front nor the flip
        // button.
        assertEquals(listOf(true, false, false), listOf(R.id.progressLayout, R.id.frontLicenseLayout, R.id.flipFAB).map(::shown))
        tap(SimulatedLicenceChip(V1, holder))

        val layouts = listOf(R.id.progressLayout, R.id.frontLicenseLayout, R.id.backLicenseLayout, R.id.flipFAB)
        assertEquals(listOf(false, true, false, true), layouts.map(::shown))
        assertEquals(
            listOf("De Vries", "Jan Pieter", "17.03.1985", "Utrecht", "01.02.2021", "01.02.2031", "Gemeente Utrecht", "5123456789", "AM-A2-BE-C1-T", "123456782/"),
            listOf(
                R.id.surnameTextView, R.id.otherNamesTextView, R.id.dateOfBirthTextView, R.id.placeOfBirthTextView,
                R.id.dateOfIssueTextView, R.id.dateOfExpiryTextView, R.id.issuingAuthorityTextView,
                R.id.documentNumberTextView, R.id.licenseCategoriesTextView, R.id.bsnTextView
            ).map { text(it) }
        )
        // The photo and signature keep the pixel sizes of the PNGs in holder, 30x40 and 60x20.
        assertEquals("30x40 60x20", "${size(R.id.photoImageView)} ${size(R.id.signatureImageView)}")

        activity.findViewById<View>(R.id.flipFAB).performClick()
        idle()
        assertEquals(listOf(false, false, true, true), layouts.map(::shown))
        assertEquals("5123456789", text(R.id.documentNumberBackTextView))
        val table = activity.findViewById<LinearLayout>(R.id.licenseTable)
        // Child 0 of the table is skipped. Each row is keyed by category name, with start date,
        // end date and restrictions joined by spaces.
        val rows = (1 until table.childCount).map(table::getChildAt).associate { row ->
            text(R.id.nameTextView, row) to listOf(R.id.startDateTextView, R.id.endDateTextView, R.id.restrictionsTextView).joinToString(" ") { text(it, row) }
        }
        // The table has 16 category rows, held or not.
        assertEquals(16, rows.size)
        // Table dates use a two-digit year. A row lists only its TOP restrictions, so B shows
        // 95.(01.02.30) but not 01.01, and C1 shows none. An unheld category such as D shows
        // dashes.
        assertEquals(
            listOf("01.02.21 01.02.31 -", "10.10.17 01.02.31 79.02", "05.06.90 01.02.31 95.(01.02.30)", "03.03.03 03.03.28 -", "01.02.21 01.02.31 -", "- - -"),
            listOf("AM", "A2", "B", "C1", "T", "D").map(rows::getValue)
        )
        // Non-top restrictions, one entry per text with the categories that share it; empty ones left out.
        assertEquals("B, BE: 01.01, C1: 71.NL123", text(R.id.additionalRestrictionsTextView))

        // Back from the NFC screen lands on the licences overview, not on the scanner it came
        // from.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.drivingLicensesFragment, nav.currentDestination!!.id)
    }

    @Test
    fun nfcTurnedOffShowsThatNfcIsRequired() {
        open(V1)
        shadowOf(adapter).setEnabled(false)
        // The adapter is turned off after launch. The snackbar is expected once the activity has
        // been paused and resumed.
        controller.pause().resume()
        idle()
        assertEquals(string(R.string.nfc_required), text(M.id.snackbar_text))
    }

    @Test
    fun chipVerifiesForAppVersions1And2ButNotOnceADataGroupWasChangedAfterSigning() {
        // Each MRZ version verifies with an untouched chip built for it.
        for (mrz in listOf(V1, V2)) {
            assertEquals("${string(R.string.nfc_verified)} ic_check_circle_green", verification(mrz, SimulatedLicenceChip(mrz, holder)))
        }
        // alterDataGroup rewrites DG1 with another surname after the security object was signed.
        // This must give the not-verified text and the red error icon.
        val changed = SimulatedLicenceChip(V2, holder).apply { alterDataGroup(1, holder.copy(surname = "Jansen")) }
        assertEquals("${string(R.string.nfc_not_verified)} ic_error_red", verification(V2, changed))
    }

    @Test
    fun verificationNeedsTheAppVersionsSignatureAKnownCscaAndAnUnrevokedSigner() {
        val notVerified = "${string(R.string.nfc_not_verified)} ic_error_red"
        // Each case breaks one requirement. V1 must not use PSS while V2 must, the signer key and
        // certificate must chain to the known CSCA, and the signer's serial must not be on the
        // CRL.
        assertEquals(notVerified, verification(V1, SimulatedLicenceChip(V1, holder, pss = true)))
        assertEquals(notVerified, verification(V2, SimulatedLicenceChip(V2, holder, pss = false)))
        assertEquals(notVerified, verification(V1, SimulatedLicenceChip(V1, holder, TestPki.rogueDsKey, TestPki.rogueDsCert)))
        // The revocation lasts until clearRevocations runs after the test.
        CrlServer.revoked += TestPki.dsCert.serialNumber
        assertEquals(notVerified, verification(V2, SimulatedLicenceChip(V2, holder)))
    }

    @Test
    fun wrongMrzSaysSoAndTheNextTapReadsWhileOtherFailuresSayReadingFailed() {
        open(V1)
        // The chip is built for a different MRZ than the one the screen was opened with, so the
        // screen must report an invalid MRZ.
        tap(SimulatedLicenceChip("D1NLD10000000000ABCDEFGHIJKLM7", holder))
        assertEquals(string(R.string.nfc_invalid_mrz), text(M.id.snackbar_text))
        // After the failure the progress resets to 0 with the initial text, and the screen stays
        // on the progress layout.
        assertEquals(0, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals(string(R.string.nfc_progress_init), text(R.id.progressTextView))
        assertEquals(listOf(true, false), listOf(R.id.progressLayout, R.id.frontLicenseLayout).map(::shown))

        // A second tap with the right chip reads without reopening the screen.
        tap(SimulatedLicenceChip(V1, holder))
        assertEquals(listOf(false, true), listOf(R.id.progressLayout, R.id.frontLicenseLayout).map(::shown))
        assertEquals("De Vries", text(R.id.surnameTextView))

        open(V1)
        // The chip leaves the field after six APDUs, partway through the read, which must give the
        // general reading-failed message.
        tap(SimulatedLicenceChip(V1, holder), apdus = 6)
        assertEquals(string(R.string.nfc_reading_failed_message), text(M.id.snackbar_text))
    }

    companion object {
        /**
         * MRZ strings used as the scanned QR code. The tests treat V1 and V2 as app versions 1 and
         * 2.
         */
        const val V1 = "D1NLD11234567890ABCDEFGHIJKLM7"
        const val V2 = "D1NLD21234567890ABCDEFGHIJKLM4"

        /**
         * Encodes an RGB PNG of the given size with ImageIO, for the photo and signature data
         * groups.
         */
        private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()

        /** A holder with several categories and restrictions (B's two come as two entries). */
        val holder = LicenceHolder(
            "De Vries", "Jan Pieter", "17031985", "Utrecht", "01022021", "01022031", "Gemeente Utrecht", "5123456789",
            listOf(
                LicenceCategory("AM", "01022021", "01022031"),
                LicenceCategory("A1", "10102015", "01022031"),
                LicenceCategory("A2", "10102017", "01022031", listOf(LicenceRestriction("79.02"))),
                LicenceCategory("B", "05061990", "01022031", listOf(LicenceRestriction("95", value = "01.02.2030"), LicenceRestriction("01.01"))),
                LicenceCategory("BE", "07081995", "01022031", listOf(LicenceRestriction("01.01"))),
                LicenceCategory("C1", "03032003", "03032028", listOf(LicenceRestriction("71", value = "NL123"))),
                LicenceCategory("T", "01022021", "01022031", listOf(LicenceRestriction("")))
            ),
            "123456782", png(30, 40), png(60, 20)
        )
    }
}
