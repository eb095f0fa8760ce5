/*
 * Parses data group 1 of the driving licence into holder and document fields plus a map of
 * categories. readContent walks the 0x5F02 template element by element, using only each length and
 * never checking tags, so the field order on the chip must match the assignment order. It then
 * skips to the 0x7F63 template and reads a counted list of category entries, grouped by their
 * first field. Every property stays null, and restrictions uninitialised, until readContent has
 * run.
 */
package nl.jallavan.rdwrijbewijs.nfc.datagroups

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import net.sf.scuba.tlv.TLVInputStream

import nl.jallavan.rdwrijbewijs.models.Category
import nl.jallavan.rdwrijbewijs.nfc.readBCDEncodedString
import nl.jallavan.rdwrijbewijs.nfc.readBytes
import nl.jallavan.rdwrijbewijs.nfc.readString
import nl.jallavan.rdwrijbewijs.nfc.readTagAndLength
import nl.jallavan.rdwrijbewijs.nfc.splitByteArray

import org.jmrtd.lds.DataGroup

class DG1File(inputStream: InputStream) :
    DataGroup(LDSFile.EF_DG1_TAG.toInt(), inputStream) {
    var documentNumber: String? = null
        private set
    var issuingMemberState: String? = null
        private set
    var issuingAuthority: String? = null
        private set
    var surname: String? = null
        private set
    var firstName: String? = null
        private set
    var dateOfBirth: String? = null
        private set
    var placeOfBirth: String? = null
        private set
    var dateOfExpiry: String? = null
        private set
    var dateOfIssue: String? = null
        private set
    /**
     * Reading this before readContent has run throws UninitializedPropertyAccessException.
     */
    lateinit var restrictions: MutableMap<String, Category>
        private set

    @Throws(IOException::class)
    override fun readContent(inputStream: InputStream) {
        val tlvIn =
            if (inputStream is TLVInputStream) inputStream else TLVInputStream(inputStream)
        tlvIn.skipToTag(INFO_TAG.toInt())
        tlvIn.readLength()
        val dataIn = DataInputStream(inputStream)
        issuingMemberState = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
        surname = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
        firstName = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
        // Dates are BCD-encoded and decoded to strings, while the text fields are read as plain
        // strings.
        dateOfBirth = dataIn.readBCDEncodedString(tlvIn.readTagAndLength().second.toInt())
        placeOfBirth = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
        dateOfIssue = dataIn.readBCDEncodedString(tlvIn.readTagAndLength().second.toInt())
        dateOfExpiry = dataIn.readBCDEncodedString(tlvIn.readTagAndLength().second.toInt())
        issuingAuthority = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
        documentNumber = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
        //Restrictions
        tlvIn.skipToTag(RESTRICTIONS_TAG.toInt())
        tlvIn.readLength()
        restrictions = LinkedHashMap()
        // The count is itself a BCD value decoded to a string. toInt throws NumberFormatException
        // if it is not a decimal number, and a count of 0 leaves the map empty.
        val restrictionNum = dataIn.readBCDEncodedString(tlvIn.readTagAndLength().second.toInt())
        for (i in 0 until restrictionNum.toInt()) {
            // Each entry is split on ';' and its first piece is the classifier. A second entry
            // with the same classifier, for example two entries starting "B;", is added to the
            // existing Category rather than replacing it, and LinkedHashMap keeps classifiers in
            // first-seen order.
            val restriction = dataIn.readBytes(tlvIn.readTagAndLength().second.toInt()).splitByteArray(';'.code.toByte())
            val classifier = String(restriction[0])
            if (restrictions.containsKey(classifier)) {
                restrictions[classifier]!!.addRestriction(restriction)
            } else {
                restrictions[classifier] = Category(restriction)
            }
        }
    }

    override fun toString(): String {
        return "DG1File = documentNumber: $documentNumber, issuingAuthority: $issuingAuthority, issuengMemberState: $issuingMemberState, surname: $surname, otherNameOfTheHolder: $firstName, dateOfBirth: $dateOfBirth, placeOfBirth: $placeOfBirth, dateOfIssue: $dateOfIssue, dateOfExpiry: $dateOfExpiry"
    }

    protected override fun writeContent(out: OutputStream) {
        throw IllegalStateException("Method is not implemented (should not be used")
    }

    companion object {
        private const val INFO_TAG = 0x5F02.toShort()
        private const val RESTRICTIONS_TAG: Short = 0x7F63
    }
}
