/*
 * Reads X.509 extensions from certificates with Bouncy Castle: key identifiers as hex, the
 * digital-signature bit of a critical key usage, and CRL distribution URLs. Each reader fetches
 * the raw extension bytes from the JDK, strips the outer DER OCTET STRING, then parses the inner
 * ASN.1 structure. The functions share no state and can be called in any order.
 */
package nl.jallavan.rdwrijbewijs.nfc

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.cert.X509Certificate
import java.security.cert.X509Extension

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier

@Throws(IOException::class)
fun X509Extension.getAuthorityKeyId(): String {
    val extensionValue =
        getExtensionValue(Extension.authorityKeyIdentifier.id)
    // getExtensionValue returns the extension value wrapped in an OCTET STRING, so two ASN.1 reads
    // are needed: first the wrapper, then its contents parsed as an AuthorityKeyIdentifier.
    var aIn = ASN1InputStream(ByteArrayInputStream(extensionValue))
    val octs = ASN1OctetString.getInstance(aIn.readObject())
    aIn = ASN1InputStream(ByteArrayInputStream(octs.octets))
    val authKeyId =
        AuthorityKeyIdentifier.getInstance(aIn.readObject())
    val keyId = authKeyId.keyIdentifier
    return keyId.toHex()
}

@Throws(IOException::class)
fun X509Certificate.getSubjectKeyId(): String {
    val extensionValue =
        getExtensionValue(Extension.subjectKeyIdentifier.id)
    var aIn = ASN1InputStream(ByteArrayInputStream(extensionValue))
    val octs = ASN1OctetString.getInstance(aIn.readObject())
    aIn = ASN1InputStream(ByteArrayInputStream(octs.octets))
    val subjKeyId =
        SubjectKeyIdentifier.getInstance(aIn.readObject())
    val keyId = subjKeyId.keyIdentifier
    return keyId.toHex()
}

/**
 * Returns true only when keyUsage is listed among the critical extensions and its first bit,
 * digitalSignature, is set; a non-critical or absent key usage gives false.
 */
fun X509Certificate.checkDSCertificateKeyUsage(): Boolean {
    val criticalOIDs = criticalExtensionOIDs
    if (criticalOIDs.contains(Extension.keyUsage.id)) {
        val keyUsage = this.keyUsage
        return keyUsage[0] //only check for digital signatures.
    }
    return false
}

@Throws(IOException::class)
fun X509Certificate.getCRLDistributionPoints(): List<String> {
    val aux = getExtensionValue(Extension.cRLDistributionPoints.id)
    val octs =
        ASN1OctetString.getInstance(ASN1InputStream(ByteArrayInputStream(aux)).readObject())
    val dPoint = CRLDistPoint.getInstance(ASN1InputStream(ByteArrayInputStream(octs.octets)).readObject())
    val cRLUrls: MutableList<String> = ArrayList()
    val dPoints = dPoint.distributionPoints
    // Only points given as a full name are kept and relative names are skipped. Among their
    // general names only URI entries are collected, in order, so a certificate without such URIs
    // yields an empty list.
    val fullName = dPoints.filter { it.distributionPoint.type == DistributionPointName.FULL_NAME }
    for (distributionPoint in fullName) {
        val dpn = distributionPoint.distributionPoint
        val generalNames = GeneralNames.getInstance(dpn.name)
        val names = generalNames.names
        for (i in names.indices) {
            val name = names[i]
            if (name.tagNo == GeneralName.uniformResourceIdentifier) {
                val url = names[i].name as DERIA5String
                cRLUrls.add(url.string)
            }
        }
    }
    return cRLUrls
}
