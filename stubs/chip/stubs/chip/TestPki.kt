/*
 * Test PKI for the stand-ins of the licence chip and of the CRL server: the test CSCA certificate
 * from the app's assets, its private key (signs CRLs) and the document-signer key and certificate
 * (sign the chip's EF.SOD), all made for this project. Paths are relative to the project directory.
 */
package stubs.chip

import java.io.File
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

object TestPki {
    private fun cert(path: String) = File(path).inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

    private fun key(path: String): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(File(path).readBytes()))

    val cscaCert = cert("src/main/assets/certificates/CSCA_NL_eDL_test.cer")
    val cscaKey = key("stubs/keys/csca.pk8")
    val dsCert = cert("stubs/keys/ds.cer")
    val dsKey = key("stubs/keys/ds.pk8")

    /** A document signer issued by a throw-away CSCA key that no asset holds. */
    val rogueDsCert = cert("stubs/keys/rogue-ds.cer")
    val rogueDsKey = key("stubs/keys/rogue-ds.pk8")
}
