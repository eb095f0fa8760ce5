package nl.jallavan.rdwrijbewijs.ui.nfc

import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Locale

import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.Category
import nl.jallavan.rdwrijbewijs.models.NFCTagData
import nl.jallavan.rdwrijbewijs.models.RestrictionLocation
import nl.jallavan.rdwrijbewijs.models.Side
import nl.jallavan.rdwrijbewijs.ui.SizeAwareTextView

import org.jmrtd.AccessDeniedException

/**
 * This Fragment shows the information from the chip in a *nice UI* which resembles the actual driving licence
 * This information is updated real time
 */
class NfcFragment : Fragment(), NfcAdapter.ReaderCallback {

    private var nfcAdapter: NfcAdapter? = null

    /**
     * Assigned in onViewCreated before any observer is bound, because every observer reads it.
     */
    private lateinit var viewModel: NfcViewModel

    // SimpleDateFormats for formatting the date into different formats
    private val inputFormatter = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
    /**
     * Observers run on the main thread, so these shared formatters are not used concurrently.
     */
    private val frontOutputFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    private val backOutputFormatter = SimpleDateFormat("dd.MM.yy", Locale.getDefault())

    /**
     * The visibleSideObserver updates which side of the NFC license view is visible
     */
    private val visibleSideObserver = Observer<Side> { side ->
        val progress = viewModel.scanningProgress.value
        // Progress may still be null before the first scan, in which case only the progress layout
        // is shown.
        updateVisibleLayout(side, progress?.first)
    }

    /**
     * The nfcTagDataObserver observes changes in NFCTagData and shows it correctly
     */
    private val nfcTagDataObserver = Observer<NFCTagData> { nfcTagData ->
        val visibleSide = viewModel.visibleSide.value
        val scanProgress = viewModel.scanningProgress.value
        // Data can arrive after progress already hit 100, so the layout is recomputed here too and
        // does not rely only on the progress observer.
        updateVisibleLayout(visibleSide, scanProgress?.first)

        // show all texts on front side of view
        requireView().findViewById<TextView>(R.id.mrzTextView).text = nfcTagData.mrz
        requireView().findViewById<SizeAwareTextView>(R.id.surnameTextView).text = nfcTagData.surname
        requireView().findViewById<SizeAwareTextView>(R.id.otherNamesTextView).text = nfcTagData.firstName
        requireView().findViewById<SizeAwareTextView>(R.id.dateOfBirthTextView).text = formatDate(nfcTagData.dateOfBirth, Side.FRONT)
        requireView().findViewById<SizeAwareTextView>(R.id.placeOfBirthTextView).text = nfcTagData.placeOfBirth
        requireView().findViewById<SizeAwareTextView>(R.id.dateOfIssueTextView).text = formatDate(nfcTagData.dateOfIssue, Side.FRONT)
        requireView().findViewById<SizeAwareTextView>(R.id.dateOfExpiryTextView).text = formatDate(nfcTagData.dateOfExpiry, Side.FRONT)
        requireView().findViewById<SizeAwareTextView>(R.id.documentNumberTextView).text = nfcTagData.documentNumber
        requireView().findViewById<SizeAwareTextView>(R.id.issuingAuthorityTextView).text = nfcTagData.issuingAuthority

        // set the images
        requireView().findViewById<ImageView>(R.id.signatureImageView)
            .setImageBitmap(
                BitmapFactory.decodeByteArray(
                    nfcTagData.signature,
                    0,
                    nfcTagData.signature?.size ?: 0
                )
            )
        // As with the signature, bytes that cannot be decoded give a null bitmap, which leaves the
        // ImageView empty.
        requireView().findViewById<ImageView>(R.id.photoImageView)
            .setImageBitmap(
                BitmapFactory.decodeByteArray(
                    nfcTagData.image,
                    0,
                    nfcTagData.image?.size ?: 0
                )
            )

        // set category names
        requireView().findViewById<SizeAwareTextView>(R.id.licenseCategoriesTextView).text =
                nfcTagData.categoriesFront?.joinToString("-")

        // show BSN
        val bsnText = "${nfcTagData.bsn}/"
        requireView().findViewById<SizeAwareTextView>(R.id.bsnTextView).text = bsnText

        // show text on back page
        requireView().findViewById<SizeAwareTextView>(R.id.documentNumberBackTextView).text =
                nfcTagData.documentNumber

        // show the licenses in the nice table on the back
        requireView().findViewById<LinearLayout>(R.id.licenseTable).removeAllViews()
        // The table is cleared first, so every new emission rebuilds header and rows instead of
        // appending duplicates. The header is attached directly, while rows below are inflated
        // unattached and added explicitly.
        layoutInflater.inflate(
            R.layout.itemview_license_row_header,
            requireView().findViewById(R.id.licenseTable),
            true
        )
        // Every known category gets a row, even if the chip has none for it. Missing categories
        // show "-" for dates and restrictions.
        for (categoryName in Category.allCategories) {
            val licenseRowView = layoutInflater.inflate(
                R.layout.itemview_license_row,
                requireView().findViewById(R.id.licenseTable),
                false
            )
            val category = nfcTagData.categories?.get(categoryName)

            licenseRowView.findViewById<ImageView>(R.id.iconImageView).setImageResource(
                Category.getIconResourceIdByCategory(
                    categoryName
                )
            )

            // Tints each category icon with the label colour.
            licenseRowView.findViewById<ImageView>(R.id.iconImageView).setColorFilter(
                ContextCompat.getColor(
                    licenseRowView.findViewById<ImageView>(R.id.iconImageView).context,
                    R.color.blueLabel
                )
            )

            licenseRowView.findViewById<SizeAwareTextView>(R.id.nameTextView).text = categoryName
            licenseRowView.findViewById<SizeAwareTextView>(R.id.startDateTextView).text =
                formatDate(category?.beginDate, Side.BACK)
            licenseRowView.findViewById<SizeAwareTextView>(R.id.endDateTextView).text =
                formatDate(category?.endDate, Side.BACK)

            // Only TOP restrictions are printed in the category row. All other restrictions are
            // gathered into the additional restrictions text below.
            val restrictionString =
                category?.restrictions?.filter { restriction -> restriction.getLocation() == RestrictionLocation.TOP }
                    ?.joinToString { restriction ->
                        restriction.toString()
                    }
            licenseRowView.findViewById<SizeAwareTextView>(R.id.restrictionsTextView).text =
                if (restrictionString.isNullOrEmpty()) "-" else restrictionString
            requireView().findViewById<LinearLayout>(R.id.licenseTable).addView(licenseRowView)
        }

        // Groups non-TOP restrictions by their text, so a restriction shared by several categories
        // is listed once. For example, categories A and B sharing text X give "A, B: X".
        // Restrictions with both code and value empty are dropped. The map keeps insertion order.
        val restrictionList = mutableMapOf<String, MutableList<Category>>()
        nfcTagData.categories?.forEach { (_, category) ->
            category.restrictions.filter { restriction -> restriction.getLocation() != RestrictionLocation.TOP && (restriction.getCodeAsString().isNotEmpty() || restriction.getValueAsString().isNotEmpty()) }
                .forEach { restriction ->
                    val key = restriction.toString()
                    val categories = restrictionList.getOrPut(key) { mutableListOf() }
                    categories.add(category)
                }
        }
        val sb = StringBuilder()
        restrictionList.forEach { (key, value) ->
            val categoryNames = value.joinToString { category -> category.name }
            // The separator is only placed between entries, never before the first.
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append("$categoryNames: $key")
        }

        requireView().findViewById<SizeAwareTextView>(R.id.additionalRestrictionsTextView).text =
            sb.toString()
    }

    /**
     * the verifiedObserver will put a green(verified) or red(not verified) drawable before text
     */
    private val verifiedObserver = Observer<Boolean> { isVerified ->
        requireView().findViewById<TextView>(R.id.verifyTextView)
            .setText(if (isVerified) R.string.nfc_verified else R.string.nfc_not_verified)
        requireView().findViewById<TextView>(R.id.verifyTextView)
            .setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    requireView().findViewById<TextView>(R.id.verifyTextView).context,
                    if (isVerified) R.drawable.ic_check_circle_green else R.drawable.ic_error_red
                ),
                null,
                null,
                null
            )

    }

    /**
     * The scanningProgressObserver is responsible for informing the user of the current progress.
     * this only shows when the progess is between 0 and 100 (so not null)
     */
    private val scanningProgressObserver = Observer<Pair<Int, Int>> { scanProgress ->
        requireView().findViewById<ProgressBar>(R.id.progressBar).progress = scanProgress.first
        // The second value of the pair is a string resource id, not a number to display.
        requireView().findViewById<TextView>(R.id.progressTextView)
            .setText(scanProgress.second)

        // if progess is 100, it means the observing is done, We can update the visible layout to not show the progress
        if (scanProgress.first == 100) {
            // Intermediate values only move the bar. The layout is recomputed once, at 100, to
            // swap progress for the licence.
            updateVisibleLayout(viewModel.visibleSide.value, scanProgress.first)
        }
    }

    /**
     * The errorStateObserver will show an error with an appropriate message
     */
    private val errorStateObserver = Observer<Exception> { exception ->
        // different error with different messages
        val errorMessage = when (exception) {
            is AccessDeniedException -> {
                // Access to the chip was refused, which is reported to the user as an invalid MRZ.
                // Every other exception gets the generic reading-failed message.
                R.string.nfc_invalid_mrz
            }
            else -> {
                R.string.nfc_reading_failed_message
            }
        }
        // The snackbar is only shown when a view exists to anchor it.
        view?.let {
            Snackbar.make(
                it,
                errorMessage,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // on back pressed we pop to the licenses overview
        requireActivity().onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pops back to the licences overview but keeps that fragment (inclusive is false).
                findNavController().popBackStack(
                    R.id.drivingLicensesFragment,
                    false
                )
            }
        })
    }

    /**
     * onCreateView inflates the layout and sets up the toolbar
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_nfc, container, false)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        // Non-null here because setSupportActionBar was called on the line above.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar!!
        supportActionBar.setHomeButtonEnabled(true)

        return view
    }

    /**
     * the view has been created and some final attributes can be set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // get the qrCode from the navigation arguments
        val args: NfcFragmentArgs by navArgs()
        // The QR code is passed to the ViewModel factory, so the ViewModel is created with it.
        val qrCode = args.qrCode

        // initialize the viewModel
        viewModel =
            ViewModelProvider(this, NfcViewModelVMFactory(qrCode))[NfcViewModel::class.java]

        // set the nfcAdapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(view.context)

        // set floating action button listener
        requireView().findViewById<FloatingActionButton>(R.id.flipFAB).setOnClickListener {
            // The visibleSide observer then redraws the selected side.
            viewModel.flipVisibleSide()
        }

        // start all the observing in bindObservables()
        bindObservables()
    }

    /**
     * the onTagDiscovered() is called when a new NFC tag is being discovered. The tag is connected through IsoDep and information is retrieved
     */
    override fun onTagDiscovered(tag: Tag) {
        val isoTag = IsoDep.get(tag)
        isoTag.connect()
        // The tag stays connected while readData runs on the reader callback thread. If the
        // fragment has no activity, nothing is read.
        activity?.let { viewModel.readData(it, isoTag) }
        // Closed only after readData returns, because reading uses the open connection.
        isoTag.close()
    }

    /**
     * the onResume() function will enable reader mode for NFC-A tags on this device
     */
    override fun onResume() {
        super.onResume()
        if (nfcAdapter?.isEnabled == true) {
            // Polls only for NFC-A tags and skips the platform NDEF probe, so the chip is passed
            // straight to this callback.
            nfcAdapter?.enableReaderMode(
                activity,
                this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
        } else {
            // With NFC off or absent, reader mode is never enabled, so onTagDiscovered will not be
            // called. Only a message is shown.
            view?.let {
                Snackbar.make(
                    it,
                    getString(R.string.nfc_required),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * the appropriate observers are put into oberving-mode
     */
    private fun bindObservables() {
        // All observers use viewLifecycleOwner, so they only run while the view exists and
        // requireView inside them is valid.
        viewModel.scanningProgress.observe(viewLifecycleOwner, scanningProgressObserver)
        viewModel.nfcTagData.observe(viewLifecycleOwner, nfcTagDataObserver)
        viewModel.visibleSide.observe(viewLifecycleOwner, visibleSideObserver)
        viewModel.verified.observe(viewLifecycleOwner, verifiedObserver)
        viewModel.errorState.observe(viewLifecycleOwner, errorStateObserver)
    }

    /**
     * onPause() disables the above enabled readerMode
     */
    override fun onPause() {
        super.onPause()
        // Reader mode is paired with onResume, so tags are only read while this fragment is
        // resumed.
        nfcAdapter?.disableReaderMode(activity)
    }

    /**
     * updateVisibleLayout is responsible for showing the correct side of the page.
     * If the progess is not 100 (undefined or something between 0 and 100), the scanning progress is visible instead of the license and the flipFAB
     */
    private fun updateVisibleLayout(visibleSide: Side?, scanningProgress: Int?) {
        // Neither licence side is shown until progress reaches 100, whichever side is selected.
        requireView().findViewById<ConstraintLayout>(R.id.frontLicenseLayout).visibility =
            if (visibleSide == Side.FRONT && scanningProgress == 100) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.backLicenseLayout).visibility =
            if (visibleSide == Side.BACK && scanningProgress == 100) View.VISIBLE else View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.flipFAB).visibility =
            if (scanningProgress == 100) View.VISIBLE else View.GONE
        // Progress stays visible for every value except exactly 100, including null before any
        // scan has reported.
        requireView().findViewById<ConstraintLayout>(R.id.progressLayout).visibility =
            if (scanningProgress == null || scanningProgress != 100) View.VISIBLE else View.GONE
    }

    /**
     * The dates that come from the NFCTagData are formatted in a weird way. Besides that we might like to show the information on the front side in a different way than the back side
     * So this function will handle that problem. And give some kind of fallback ("-") if the date is empty or null
     */
    private fun formatDate(unformattedDate: String?, side: Side): String {
        // Null or empty dates show "-" and are never parsed.
        if (unformattedDate.isNullOrEmpty()
        ) {
            return "-"
        }
        // parse expects exactly ddMMyyyy and returns a Date. For example, "31122030" is shown as
        // "31.12.2030" on the front and "31.12.30" on the back.
        val date = inputFormatter.parse(unformattedDate) ?: unformattedDate
        return if (side == Side.FRONT) frontOutputFormatter.format(date) else backOutputFormatter.format(
            date
        )
    }
}
