/*
 * Parses data group 5 by skipping to the 0x5F43 element and keeping its whole value as imageData,
 * with no header stripped; writing the group back is not supported and throws.
 */
package nl.jallavan.rdwrijbewijs.nfc.datagroups

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import net.sf.scuba.tlv.TLVInputStream

import nl.jallavan.rdwrijbewijs.nfc.toHex

import org.jmrtd.lds.DataGroup

class DG5File(inputStream: InputStream) : DataGroup(
    LDSFile.EF_DG5_TAG.toInt(), inputStream
) {
    var imageData: ByteArray? = null
        private set

    @Throws(IOException::class)
    override fun readContent(inputStream: InputStream) {
        val tlvIn =
            if (inputStream is TLVInputStream) inputStream else TLVInputStream(inputStream)
        tlvIn.skipToTag(INFO_TAG.toInt())
        tlvIn.readLength()
        // readLength must run first so that readValue knows how many bytes to return.
        imageData = tlvIn.readValue()
    }

    override fun toString(): String {
        return "DG5File = imageData:${imageData?.toHex()}"
    }

    protected override fun writeContent(out: OutputStream) {
        throw IllegalStateException("Method is not implemented (should not be used")
    }

    companion object {
        private const val INFO_TAG: Short = 0x5F43
    }
}
