/*
 * Parses data group 11 into one string, bsn: the parser skips to the 0x7F70 template, consumes its
 * length, and reads the first inner element's value as text.
 */
package nl.jallavan.rdwrijbewijs.nfc.datagroups

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import net.sf.scuba.tlv.TLVInputStream

import nl.jallavan.rdwrijbewijs.nfc.readString
import nl.jallavan.rdwrijbewijs.nfc.readTagAndLength

import org.jmrtd.lds.DataGroup

class DG11File(inputStream: InputStream) : DataGroup(
    LDSFile.EF_DG11_TAG.toInt(), inputStream
) {
    var bsn: String? = null
        private set

    @Throws(IOException::class)
    override fun readContent(inputStream: InputStream) {
        val tlvIn =
            if (inputStream is TLVInputStream) inputStream else TLVInputStream(inputStream)
        tlvIn.skipToTag(INFO_TAG.toInt())
        tlvIn.readLength()
        // tlvIn reads the inner tag and length, while dataIn reads exactly that many value bytes
        // from the same underlying stream, so the two reads must alternate in this order.
        val dataIn = DataInputStream(inputStream)
        bsn = dataIn.readString(tlvIn.readTagAndLength().second.toInt())
    }

    override fun toString(): String {
        return "DG11File = BSN:$bsn}"
    }

    protected override fun writeContent(out: OutputStream) {
        throw IllegalStateException("Method is not implemented (should not be used")
    }

    companion object {
        private const val INFO_TAG: Short = 0x7F70
    }
}
