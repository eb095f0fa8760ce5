/*
 * Reads a driving licence chip over NFC and checks it against bundled CA certificates and online
 * CRLs, publishing progress, card data, a verified flag and errors through LiveData. readData
 * derives access keys from the MRZ, opens the card with BAC, reads the SOD and data groups DG1,
 * DG5, DG6 and DG11, and posts the card data before verification starts. verify then checks the
 * data group hashes, the SOD signature and the DS certificate, finds a CSCA whose subject key id
 * matches the DS certificate's authority key id, and downloads the CRLs listed in that CSCA. Each
 * failing check posts its own error, so several errors can be reported for one scan.
 */
package nl.jallavan.rdwrijbewijs.ui.nfc

import android.content.Context
import android.nfc.tech.IsoDep
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.DataInputStream
import java.net.URL
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.PSSParameterSpec
import java.util.Arrays
import java.util.Date
import javax.crypto.SecretKey
import net.sf.scuba.smartcards.CardService
import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.NFCTagData
import nl.jallavan.rdwrijbewijs.models.Side
import nl.jallavan.rdwrijbewijs.nfc.DrivingLicenseLDSFileUtil
import nl.jallavan.rdwrijbewijs.nfc.DrivingLicenseService
import nl.jallavan.rdwrijbewijs.nfc.EDLAppVersion
import nl.jallavan.rdwrijbewijs.nfc.NfcUtils
import nl.jallavan.rdwrijbewijs.nfc.checkDSCertificateKeyUsage
import nl.jallavan.rdwrijbewijs.nfc.getAuthorityKeyId
import nl.jallavan.rdwrijbewijs.nfc.getCRLDistributionPoints
import nl.jallavan.rdwrijbewijs.nfc.getSubjectKeyId
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG11File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG1File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG5File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.DG6File
import nl.jallavan.rdwrijbewijs.nfc.datagroups.SODFile
import nl.jallavan.rdwrijbewijs.utils.SingleLiveEvent
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.signers.PSSSigner
import org.bouncycastle.jcajce.provider.util.DigestFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.Util
import org.jmrtd.lds.SignedDataUtil

/**
 * The mrz string is used both to derive the BAC keys and, through its sixth character, to choose
 * the licence app version.
 */
class NfcViewModel(private val mrz: String) : ViewModel() {
    /**
     * Each pair holds a percentage from 0 to 100 and a string resource id for the progress
     * message.
     */
    val scanningProgress = MutableLiveData(Pair(0, R.string.nfc_progress_init))
    val visibleSide = SingleLiveEvent(Side.FRONT)
    val nfcTagData = MutableLiveData<NFCTagData>()
    /**
     * Stays false until verify finishes; it is not reset when a later scan fails.
     */
    val verified = MutableLiveData(false)
    /**
     * Check failures inside verify are posted here as well, so an error can appear even when the
     * scan itself completes.
     */
    val errorState = SingleLiveEvent<Exception>()

    enum class ScanningState {
        WAITING,
        READING,
        FINISHED
    }

    /**
     * Guards readData so that a second tag detection during a read, or after success, is ignored;
     * only a failed read returns it to WAITING.
     */
    private var scanningState = ScanningState.WAITING
    /**
     * Character.getNumericValue turns the digit at index 5 into an int, for example '2' becomes 2,
     * and EDLAppVersion.fromValue maps that number to a version.
     */
    private val appVersion: EDLAppVersion =
        EDLAppVersion.fromValue(Character.getNumericValue(mrz[5]))

    /**
     * Only postValue is used here, so the method can run on the NFC callback thread; any exception
     * from reading or from verify is caught below and allows a retry.
     */
    fun readData(context: Context, isoDep: IsoDep) {
        if (scanningState != ScanningState.WAITING) {
            return
        }

        try {
            scanningState = ScanningState.READING

            // The document key comes from the MRZ, the seed from that key, and the encryption and
            // MAC keys for BAC come from the seed.
            val kdoc = NfcUtils.kDoc(mrz)
            val kseed = NfcUtils.kSeed(kdoc)
            val kenc: SecretKey = Util.deriveKey(kseed, Util.ENC_MODE)
            val kmac = Util.deriveKey(kseed, Util.MAC_MODE)

            val cardService = CardService.getInstance(isoDep)
            cardService.open()

            val service = DrivingLicenseService(
                cardService,
                DrivingLicenseService.NORMAL_MAX_TRANCEIVE_LENGTH,
                DrivingLicenseService.DEFAULT_MAX_BLOCKSIZE,
                true,
                false
            )
            service.open()

            // The provider registered as "BC" is replaced, so later lookups by that name return
            // the provider bundled with the app.
            Security.removeProvider("BC")
            Security.addProvider(BouncyCastleProvider())

            // Reading DG's
            scanningProgress.postValue(Pair(5, R.string.nfc_reading_in_progress))
            // The applet must be selected and BAC completed before any file can be read; the data
            // groups below are read over the secured channel.
            service.sendSelectApplet(false)
            service.doBAC(kenc, kmac)
            scanningProgress.postValue(Pair(10, R.string.nfc_reading_in_progress))

            // The SOD is read first and passed to verify later, which also reads each hashed data
            // group again to compare digests.
            val sodf = SODFile(service.getInputStream(DrivingLicenseService.EF_SOD))
            scanningProgress.postValue(Pair(20, R.string.nfc_reading_in_progress))

            val dg1File = DG1File(service.getInputStream(DrivingLicenseService.EF_DG1))
            scanningProgress.postValue(Pair(30, R.string.nfc_reading_in_progress))

            val dg5File = DG5File(service.getInputStream(DrivingLicenseService.EF_DG5))
            scanningProgress.postValue(Pair(40, R.string.nfc_reading_in_progress))

            val dg6File = DG6File(service.getInputStream(DrivingLicenseService.EF_DG6))
            scanningProgress.postValue(Pair(80, R.string.nfc_reading_in_progress))

            val dg11File = DG11File(service.getInputStream(DrivingLicenseService.EF_DG11))
            // The card data is posted before verification, so the UI can show it even if a check
            // fails or verify throws.
            nfcTagData.postValue(NFCTagData(mrz, dg1File, dg5File, dg6File, dg11File))

            scanningProgress.postValue(Pair(90, R.string.nfc_reading_in_progress))
            // verify returns false for failed checks, but exceptions it does not catch reach the
            // catch block below and reset the scan.
            verified.postValue(verify(context, service, sodf))

            scanningProgress.postValue(Pair(100, R.string.nfc_reading_in_progress))

            scanningState = ScanningState.FINISHED
        } catch (exception: Exception) {
            // Progress and state go back to their initial values, so the next tag detection starts
            // a new read.
            errorState.postValue(exception)
            scanningProgress.postValue(Pair(0, R.string.nfc_progress_init))
            scanningState = ScanningState.WAITING
        }
    }

    /**
     * Uses the value setter, so it must be called on the main thread; the !! assumes the event
     * still holds a side, which its FRONT initial value provides.
     */
    fun flipVisibleSide() {
        visibleSide.value = when (visibleSide.value!!) {
            Side.FRONT -> Side.BACK
            Side.BACK -> Side.FRONT
        }
    }

    /**
     * Returns false early if the SignerInfo version is wrong, the DS certificate cannot be read,
     * or no CSCA matches; otherwise it combines the results of four validations.
     */
    private fun verify(
        context: Context,
        service: DrivingLicenseService,
        sod: SODFile
    ): Boolean {
        // Logs the reason and wraps it in an IllegalStateException for errorState; the caller
        // still returns false itself.
        val fail = { reason: String ->
            Log.d("NFC", reason)
            errorState.postValue(IllegalStateException(reason))
        }

        if (!sod.isSignerInfoVersionValid) {
            fail("Invalid SignerInfo version")
            return false
        }

        val docSigningCertificate = try {
            sod.getDocSigningCertificate()
        } catch (e: Exception) {
            Log.d("NFC", "Error getting document signing certificate: ${e.message}")
            errorState.postValue(e)

            return false
        }

        val docSigningCertificateAKI = docSigningCertificate.getAuthorityKeyId()
        // The link lookup uses the same DS authority key id, so the link path is only taken when
        // the link certificate was issued under that key id.
        val csca = loadCSCA(context, docSigningCertificateAKI)
        val cscaLink = loadCSCALink(context, docSigningCertificateAKI)

        if (csca == null) {
            fail("No CSCA asset conforms to Document Signer (DS) certificate Authority Key Identifier (AKI) '$docSigningCertificateAKI'")
            return false
        }

        // All validations run, so each one can report its own errors
        val dataGroupsValid = validateDataGroups(service, sod)
        val sodUsable = validateUsableSod(sod, docSigningCertificate, csca)
        val crlValid = validateCertsAgainstCRL(csca, cscaLink)
        val dsNotRevoked = checkDSCertificateNotRevoked(docSigningCertificate, csca)

        return (
            dataGroupsValid
                && sodUsable
                && crlValid
                && dsNotRevoked
        )
    }

    /**
     * For each data group number in the SOD, the matching file is read in full, hashed with the
     * SOD digest algorithm and compared; the first mismatch returns false, and an empty map
     * returns true.
     */
    private fun validateDataGroups(service: DrivingLicenseService, sodFile: SODFile): Boolean {
        // Compare the dataGroups digest to the digests in the SOD
        val messageDigest = MessageDigest.getInstance(sodFile.digestAlgorithm)
        val digestMap = sodFile.dataGroupHashes
        for (dg in digestMap.keys) {
            // The SOD identifies data groups by number, for example 1, while the card service
            // reads by file id, so the number is mapped first.
            val dgId = DrivingLicenseLDSFileUtil.lookupFIDByDataGroupNumber(dg)
            val hash = digestMap[dg] ?: return false
            val fileInputStream = service.getInputStream(dgId)
            // The buffer size is the file length reported by the stream, and readFully fails
            // rather than returning a partly filled array.
            val bytes = ByteArray(fileInputStream.length)
            DataInputStream(fileInputStream).readFully(bytes)
            messageDigest.reset()
            val digest = messageDigest.digest(bytes)
            if (!Arrays.equals(digest, hash)) {
                return false
            }
        }
        return true
    }

    /**
     * All eight checks run before their results are combined, so a check that posts an error still
     * does so when an earlier one has already failed.
     */
    private fun validateUsableSod(
        sod: SODFile,
        docSigningCertificate: X509Certificate,
        csca: X509Certificate
    ): Boolean {
        val signatureAlgorithmValid = checkDSCertificateSignatureAlgorithm(sod)
        val keyUsageValid = docSigningCertificate.checkDSCertificateKeyUsage()
        val certificateAlive = checkDSCertificateAlive(docSigningCertificate)
        val passiveAuthenticationValid = checkSODPassiveAuthentication(sod)
        val x509VersionValid = checkDSCertificateX509Version(docSigningCertificate)
        val sodSignedByDS = checkSODIsSignedByDS(sod, docSigningCertificate)
        val livenessCSCAValid = checkDSCertificateLivenessCSCA(docSigningCertificate, csca)
        val signedByCSCA = checkDSCertificateIsSignedByKey(
            docSigningCertificate,
            csca.publicKey
        )
        return (
            signatureAlgorithmValid
                && keyUsageValid
                && certificateAlive
                && passiveAuthenticationValid
                && x509VersionValid
                && sodSignedByDS
                && livenessCSCAValid
                && signedByCSCA
            )
    }

    /**
     * The SOD signature algorithm OID must match the app version: EDL_V1 accepts only the first
     * OID and EDL_V2 only the second, and any other version returns false.
     */
    private fun checkDSCertificateSignatureAlgorithm(sod: SODFile): Boolean {
        return (
            (
                appVersion === EDLAppVersion.EDL_V1 &&
                    SignedDataUtil.lookupOIDByMnemonic(sod.digestEncryptionAlgorithm) == "1.2.840.113549.1.1.11"
                ) ||
                (
                    appVersion === EDLAppVersion.EDL_V2 &&
                        SignedDataUtil.lookupOIDByMnemonic(sod.digestEncryptionAlgorithm) == "1.2.840.113549.1.1.10"
                    )
            )
    }

    /**
     * Reading eContent is used as the check; only a SignatureException is turned into false, and
     * other exceptions propagate to readData.
     */
    private fun checkSODPassiveAuthentication(sod: SODFile): Boolean {
        return try {
            sod.eContent
            true
        } catch (e: SignatureException) {
            errorState.postValue(e)
            false
        }
    }

    /**
     * Verifies the SOD signature over the DER encoding of the signed attributes, using the DS
     * certificate's public key.
     */
    private fun checkSODIsSignedByDS(
        sod: SODFile,
        docSigningCertificate: X509Certificate
    ): Boolean {
        val sigBytes = sod.encryptedDigest
        val signerInfo = sod.signerInfo
        val authAttrSet = signerInfo.authenticatedAttributes
        val content = authAttrSet.encoded
        val signatureAlgorithm = SignedDataUtil.lookupOIDByMnemonic(sod.digestEncryptionAlgorithm)

        return when (signatureAlgorithm) {
            "1.2.840.113549.1.1.10" -> {
                // This OID is handled as RSA-PSS: the hash and salt length come from the SOD
                // parameters, and 0xBC is passed to PSSSigner as the trailer byte.
                val digestEncryptionAlgorithmParams = sod.digestEncryptionAlgorithmParams as PSSParameterSpec
                val publicKey = docSigningCertificate.publicKey as RSAPublicKey
                val rsaKeyParameters = RSAKeyParameters(false, publicKey.modulus, publicKey.publicExponent)
                val contentDigest = DigestFactory.getDigest(digestEncryptionAlgorithmParams.digestAlgorithm)
                val saltLength = digestEncryptionAlgorithmParams.saltLength

                val signer = PSSSigner(
                    RSAEngine(), contentDigest, contentDigest, saltLength, 0xBC.toByte()
                )
                signer.init(false, rsaKeyParameters)
                signer.update(content, 0, content.size)
                signer.verifySignature(sigBytes)
            }
            "1.2.840.113549.1.1.11" -> {
                // For the other accepted OID, a JCA Signature is built from the SOD mnemonic with
                // a new BouncyCastle provider instance.
                val signature = Signature.getInstance(sod.digestEncryptionAlgorithm, BouncyCastleProvider())
                signature.initVerify(docSigningCertificate.publicKey)
                signature.update(content)
                signature.verify(sigBytes)
            }
            else -> {
                false
            }
        }
    }

    /**
     * Both bounds are strict, so a certificate whose notBefore equals the current instant is
     * treated as not yet valid.
     */
    private fun checkDSCertificateAlive(cert: X509Certificate): Boolean {
        val now = Date()
        val notBefore = cert.notBefore
        val notAfter = cert.notAfter
        return notBefore.before(now) && notAfter.after(now)
    }

    private fun checkDSCertificateX509Version(docSigningCertificate: X509Certificate): Boolean {
        return docSigningCertificate.version == 3
    }

    /**
     * The DS validity period must lie within the CSCA's: a DS certificate valid from 2015 to 2025
     * passes under a CSCA valid from 2014 to 2030, but fails if that CSCA expires in 2024.
     */
    private fun checkDSCertificateLivenessCSCA(
        docSigningCertificate: X509Certificate,
        csca: X509Certificate
    ): Boolean {
        return (
            docSigningCertificate.notAfter.time <= csca.notAfter.time &&
                docSigningCertificate.notBefore.time >= csca.notBefore.time &&
                docSigningCertificate.notAfter.time >= docSigningCertificate.notBefore.time
            )
    }

    /**
     * Any exception from cert.verify, for example a signature mismatch or an unsupported key, is
     * reported as false.
     */
    private fun checkDSCertificateIsSignedByKey(
        cert: X509Certificate,
        publicKey: PublicKey?
    ): Boolean {
        if (publicKey == null) return false
        return try {
            cert.verify(publicKey)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Each CRL distribution point is checked in turn, and the first failing CRL stops the loop.
     */
    private fun validateCertsAgainstCRL(
        csca: X509Certificate,
        cscaLink: X509Certificate?
    ): Boolean {
        val uris = csca.getCRLDistributionPoints()
        if (uris.isNullOrEmpty()) {
            errorState.postValue(Exception("Failed to extract CRL distribution point URIs from CSCA certificate"))
        }

        for (uri in uris) {
            if (!checkCRL(uri, csca, cscaLink)) {
                return false
            }
        }
        return true
    }

    /**
     * Downloads every CRL listed in the CSCA again and requires that none revokes the DS
     * certificate; an empty list gives true, because all holds for no elements.
     */
    private fun checkDSCertificateNotRevoked(
        docSigningCertificate: X509Certificate,
        csca: X509Certificate
    ): Boolean {
        return csca.getCRLDistributionPoints().all { uriString ->
            try {
                val crl = URL(uriString).openStream().use { urlStream ->
                    CertificateFactory.getInstance("X.509").generateCRL(urlStream) as X509CRL
                }
                checkCertificateNotRevoked(crl, docSigningCertificate)
            } catch (exception: Exception) {
                Log.e("NFC", "Error: ${exception.message}")
                errorState.postValue(exception)
                false
            }
        }
    }

    /**
     * Parses every certificate in the assets folder "certificates", skipping link certificates,
     * and returns the first whose subject key id equals the given key id, or null if none does.
     */
    private fun loadCSCA(context: Context, authorityKeyIdentifier: String?): X509Certificate? {
        val directory = "certificates"
        val certificateStrings = context.assets.list(directory)!!
        val certFactory = CertificateFactory.getInstance("X.509")

        for (certPath in certificateStrings) {
            if (certPath.contains("LinkV1V2")) continue

            val certInputStream = context.assets.open("$directory/$certPath")
            val cert = certFactory.generateCertificate(certInputStream) as X509Certificate
            if (cert.getSubjectKeyId() == authorityKeyIdentifier) {
                return cert
            }
        }
        return null
    }

    /**
     * Returns a certificate from the assets folder, not the link certificate itself: if the link's
     * authority key id matches, the CSCA whose subject key id equals the link's subject key id is
     * loaded.
     */
    private fun loadCSCALink(context: Context, authorityKeyIdentifier: String?): X509Certificate? {
        val certFactory = CertificateFactory.getInstance("X.509")

        val certInputStream = context.assets.open("CSCANLeDL-LinkV1V2_prod.cer")
        val cscaLink = certFactory.generateCertificate(certInputStream) as X509Certificate

        val cscaAuthorityKeyId = cscaLink.getAuthorityKeyId()
        val cscaSubjectKeyId = cscaLink.getSubjectKeyId()

        if (cscaAuthorityKeyId == authorityKeyIdentifier) {
            return loadCSCA(context, cscaSubjectKeyId)
        }
        return null
    }

    /**
     * Downloads the CRL and requires a current update window, an issuer key id matching the CSCA
     * or the link certificate, a valid signature by either key, and no revocation of either
     * certificate; any exception returns false.
     */
    private fun checkCRL(
        uriString: String,
        csca: X509Certificate,
        cscaLink: X509Certificate?
    ): Boolean {
        return try {
            val certFactory = CertificateFactory.getInstance("X.509")

            val crl = URL(uriString).openStream().use { urlStream ->
                certFactory.generateCRL(urlStream) as X509CRL
            }

            val updateTimeValid = checkCRLUpdateTime(crl)
            val authorityKeyIdValid = checkCRLAuthorityKeyIdentifier(crl, csca, cscaLink)
            // The CRL may be signed by the CSCA or by the certificate found through the link; when
            // no link certificate exists, only the CSCA key is tried.
            val signedByKey = checkCRLIsSignedByKey(crl, csca.publicKey) ||
                checkCRLIsSignedByKey(crl, cscaLink?.publicKey)
            val notRevoked = checkCertificateNotRevoked(crl, csca) &&
                checkCertificateNotRevoked(crl, cscaLink)

            (
                updateTimeValid
                    && authorityKeyIdValid
                    && signedByKey
                    && notRevoked
                )
        } catch (exception: Exception) {
            Log.e("NFC", "Error: ${exception.message}")
            errorState.postValue(exception)

            false
        }
    }

    /**
     * Both bounds are strict, and a CRL without nextUpdate makes nextUpdate null, which throws and
     * makes checkCRL return false.
     */
    private fun checkCRLUpdateTime(crl: X509CRL): Boolean {
        val now = Date()
        return crl.thisUpdate.before(now) && crl.nextUpdate.after(now)
    }

    /**
     * Accepts the CRL when its authority key id equals the subject key id of the CSCA or of the
     * link certificate; a null key id on the link certificate is never matched.
     */
    private fun checkCRLAuthorityKeyIdentifier(
        crl: X509CRL,
        csca: X509Certificate,
        cscaLink: X509Certificate?
    ): Boolean {
        val cscaSubjectKeyId = csca.getSubjectKeyId()
        val crlAuthorityKeyId = crl.getAuthorityKeyId()

        if (cscaSubjectKeyId == crlAuthorityKeyId) {
            return true
        }

        if (cscaLink != null) {
            val cscaLinkSubjectKeyId = cscaLink.getSubjectKeyId()
            if (cscaLinkSubjectKeyId != null && cscaLinkSubjectKeyId == crlAuthorityKeyId) {
                return true
            }
        }

        return false
    }

    /**
     * A null key, which happens when there is no link certificate, gives false without an attempt
     * to verify.
     */
    private fun checkCRLIsSignedByKey(crl: X509CRL, publicKey: PublicKey?): Boolean {
        if (publicKey == null) return false
        return try {
            crl.verify(publicKey)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A missing certificate counts as not revoked, so checkCRL does not fail when there is no link
     * certificate.
     */
    private fun checkCertificateNotRevoked(
        crl: X509CRL,
        csca: X509Certificate?
    ): Boolean {
        if (csca == null) return true
        return !crl.isRevoked(csca)
    }
}
