package nl.jallavan.rdwrijbewijs.nfc.datagroups

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

import org.bouncycastle.asn1.cms.SignedData
import org.bouncycastle.asn1.cms.SignerInfo
import org.jmrtd.lds.SignedDataUtil

/**
 * EF.SOD (tag 0x77): jmrtd's security object, plus the CMS SignerInfo that jmrtd keeps to itself.
 */
class SODFile(inputStream: InputStream) : org.jmrtd.lds.SODFile(inputStream) {
    /**
     * Set by readContent, which the super constructor calls, so it must have no initializer.
     */
    private lateinit var signedData: SignedData

    val signerInfo: SignerInfo
        get() = SignedDataUtil.getSignerInfo(signedData)

    /**
     * CMS ties the version to the sid form: 1 for issuerAndSerialNumber, 3 for the [0]-tagged
     * subjectKeyIdentifier.
     */
    val isSignerInfoVersionValid: Boolean
        get() = signerInfo.version.value.toInt() == if (signerInfo.sid.isTagged) 3 else 1

    @Throws(IOException::class)
    override fun readContent(inputStream: InputStream) {
        val content = inputStream.readBytes()
        signedData = SignedDataUtil.readSignedData(ByteArrayInputStream(content))
        super.readContent(ByteArrayInputStream(content))
    }
}
