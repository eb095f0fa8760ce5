/*
 * Stand-in for the server: the CRL distribution point that the test CSCA certificate names
 * (http://localhost:18089/csca.crl). Each request gets a fresh CRL of the CSCA, signed with the
 * CSCA key, listing the serial numbers in [CrlServer.revoked].
 */
package stubs.chip

import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.Signature
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator

object CrlServer {
    const val PORT = 18089
    const val PATH = "/csca.crl"

    /** Serial numbers that the next CRL lists as revoked (e.g. TestPki.dsCert.serialNumber). */
    val revoked: MutableSet<BigInteger> = ConcurrentHashMap.newKeySet()

    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            createContext(PATH) { exchange ->
                val crl = crl()
                exchange.responseHeaders.add("Content-Type", "application/pkix-crl")
                exchange.sendResponseHeaders(200, crl.size.toLong())
                exchange.responseBody.use { it.write(crl) }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** DER X.509 v2 CRL: thisUpdate an hour ago, nextUpdate in a week, AKI = the CSCA's SKI. */
    fun crl(): ByteArray {
        val now = System.currentTimeMillis()
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val ski = SubjectKeyIdentifier.getInstance(
            ASN1OctetString.getInstance(TestPki.cscaCert.getExtensionValue(Extension.subjectKeyIdentifier.id)).octets
        ).keyIdentifier
        val tbs = V2TBSCertListGenerator().apply {
            setSignature(algorithm)
            setIssuer(Certificate.getInstance(TestPki.cscaCert.encoded).subject)
            setThisUpdate(Time(Date(now - HOUR)))
            setNextUpdate(Time(Date(now + 7 * 24 * HOUR)))
            // Every listed serial gets the same revocation date, an hour before this request. In a
            // real CRL (RFC 5280), each entry keeps the date its certificate was actually revoked.
            revoked.forEach { addCRLEntry(ASN1Integer(it), Time(Date(now - HOUR)), 0) }
            setExtensions(
                Extensions(
                    arrayOf(
                        Extension(Extension.authorityKeyIdentifier, false, DEROctetString(AuthorityKeyIdentifier(ski))),
                        Extension(Extension.cRLNumber, false, DEROctetString(ASN1Integer(now)))
                    )
                )
            )
        }.generateTBSCertList()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(TestPki.cscaKey)
            update(tbs.getEncoded(ASN1Encoding.DER))
            sign()
        }
        return DERSequence(arrayOf<ASN1Encodable>(tbs, algorithm, DERBitString(signature))).getEncoded(ASN1Encoding.DER)
    }

    private const val HOUR = 3_600_000L
}
