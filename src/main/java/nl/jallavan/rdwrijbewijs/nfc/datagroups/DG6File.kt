/*
 * Parses data group 6 by reading the 0x5F2E element and keeping its value, minus a fixed 46-byte
 * prefix, as bdbImage.
 */
package nl.jallavan.rdwrijbewijs.nfc.datagroups

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import net.sf.scuba.tlv.TLVInputStream

import nl.jallavan.rdwrijbewijs.nfc.toHex

import org.jmrtd.lds.DataGroup

class DG6File(inputStream: InputStream) : DataGroup(
    LDSFile.EF_DG6_TAG.toInt(), inputStream
) {
    var bdbImage: ByteArray? = null
        private set

    @Throws(IOException::class)
    override fun readContent(inputStream: InputStream) {
        val tlvIn =
            if (inputStream is TLVInputStream) inputStream else TLVInputStream(inputStream)
        tlvIn.skipToTag(INFO_TAG.toInt())
        val imLength = tlvIn.readLength()
        val imageValue = tlvIn.readValue()
        // The declared length must cover the prefix and must not exceed the bytes actually read;
        // otherwise this throws IOException. For a length of 1046, bytes 46 to 1045 are kept,
        // giving a 1000-byte image.
        if (imLength < 46 || imLength > imageValue.size) {
            throw IOException("Invalid image length: $imLength")
        }
        bdbImage = imageValue.copyOfRange(46, imLength)
    }

    override fun toString(): String {
        return "DG6File = imageData:${bdbImage?.toHex()}"
    }

    protected override fun writeContent(out: OutputStream) {
        throw IllegalStateException("Method is not implemented (should not be used")
    }

    companion object {
        private const val INFO_TAG: Short = 0x5F2E
    }
}
