/*
 * Adapts a plain `CardService` to jmrtd's `AbstractMRTDCardService` for a driving licence chip,
 * passing raw transmit, ATR and listener calls straight through to it. BAC, PACE and EAC chip
 * authentication each return a new secure messaging wrapper. The class stores that wrapper and
 * installs it in the applet file system, so later file reads use the newest session keys. Terminal
 * and active authentication use the current wrapper but never replace it. `getInputStream` reads
 * from the root file system until `sendSelectApplet` has run, and from the applet file system
 * after that.
 */
package nl.jallavan.rdwrijbewijs.nfc

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.AlgorithmParameterSpec
import java.util.logging.Logger
import javax.crypto.SecretKey
import net.sf.scuba.smartcards.APDUEvent
import net.sf.scuba.smartcards.APDUListener
import net.sf.scuba.smartcards.CardFileInputStream
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.AbstractMRTDCardService
import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKeySpec
import org.jmrtd.DefaultFileSystem
import org.jmrtd.cert.CVCPrincipal
import org.jmrtd.cert.CardVerifiableCertificate
import org.jmrtd.protocol.AAAPDUSender
import org.jmrtd.protocol.AAProtocol
import org.jmrtd.protocol.AAResult
import org.jmrtd.protocol.BACAPDUSender
import org.jmrtd.protocol.BACProtocol
import org.jmrtd.protocol.BACResult
import org.jmrtd.protocol.EACCAAPDUSender
import org.jmrtd.protocol.EACCAProtocol
import org.jmrtd.protocol.EACCAResult
import org.jmrtd.protocol.EACTAAPDUSender
import org.jmrtd.protocol.EACTAProtocol
import org.jmrtd.protocol.EACTAResult
import org.jmrtd.protocol.PACEAPDUSender
import org.jmrtd.protocol.PACEProtocol
import org.jmrtd.protocol.PACEResult
import org.jmrtd.protocol.ReadBinaryAPDUSender
import org.jmrtd.protocol.SecureMessagingWrapper

class DrivingLicenseService(
    private val service: CardService,
    maxTranceiveLength: Int,
    private val maxBlockSize: Int,
    isSFIEnabled: Boolean,
    shouldCheckMAC: Boolean
) : AbstractMRTDCardService() {

    /**
     * Null until BAC, PACE or chip authentication succeeds, and cleared by a normal `close`. PACE,
     * CA, TA and AA all receive the current value, so they run inside whatever session is active.
     */
    private var wrapper: SecureMessagingWrapper? = null
    private val bacSender: BACAPDUSender = BACAPDUSender(service)
    private val paceSender: PACEAPDUSender = PACEAPDUSender(service)
    private val aaSender: AAAPDUSender = AAAPDUSender(service)
    private val eacCASender: EACCAAPDUSender = EACCAAPDUSender(service)
    private val eacTASender: EACTAAPDUSender = EACTAAPDUSender(service)
    private val readBinarySender: ReadBinaryAPDUSender = ReadBinaryAPDUSender(service)
    val maxTranceiveLength: Int
    private val shouldCheckMAC: Boolean
    /**
     * Decides which file system `getInputStream` reads from; only `sendSelectApplet` sets it to
     * true.
     */
    private var isAppletSelected: Boolean = false
    private var isOpen: Boolean = false
    private val rootFileSystem: DefaultFileSystem
    private val appletFileSystem: DefaultFileSystem

    init {
        this.maxTranceiveLength = maxTranceiveLength
        this.shouldCheckMAC = shouldCheckMAC
        isAppletSelected = false
        isOpen = false
        // Used for reads before the applet is selected: short file identifiers are always off
        // here, and no protocol result installs a wrapper on it.
        rootFileSystem = DefaultFileSystem(
            readBinarySender,
            false,
            DrivingLicenseLDSFileUtil.FID_TO_SFI
        )
        // Uses short file identifiers only if the constructor flag asks for them; BAC, PACE and CA
        // replace its wrapper.
        appletFileSystem = DefaultFileSystem(
            readBinarySender,
            isSFIEnabled,
            DrivingLicenseLDSFileUtil.FID_TO_SFI
        )
    }

    @Throws(CardServiceException::class)
    override fun open() {
        // A second `open` returns here, so the underlying service is not opened twice.
        if (isOpen()) {
            return
        }
        synchronized(this) {
            service.open()
            isOpen = true
        }
    }

    @Throws(CardServiceException::class)
    override fun sendSelectApplet(hasPACESucceeded: Boolean) {
        if (isAppletSelected) {
            LOGGER.info("Re-selecting ICAO applet")
        }
        // The select is wrapped only after PACE; otherwise it goes out unprotected, even when a
        // BAC wrapper already exists.
        readBinarySender.sendSelectApplet(
            if (hasPACESucceeded) wrapper else null, AID.hexStringToByteArray()
        )

        isAppletSelected = true
    }

    /**
     * {@inheritDoc}
     */
    override fun isOpen(): Boolean {
        return isOpen
    }

    @Synchronized
    @Throws(CardServiceException::class)
    override fun doBAC(bacKey: AccessKeySpec): BACResult {
        // Other key types are rejected before any APDU is sent.
        if (bacKey !is BACKeySpec) {
            throw IllegalArgumentException("Unsupported key type")
        }
        val bacResult = BACProtocol(
            bacSender,
            maxTranceiveLength,
            shouldCheckMAC
        ).doBAC(bacKey)

        // Installing the new wrapper makes every later applet read use the BAC session keys.
        wrapper = bacResult.wrapper
        appletFileSystem.setWrapper(wrapper)
        return bacResult
    }

    @Synchronized
    @Throws(CardServiceException::class, GeneralSecurityException::class)
    override fun doBAC(kEnc: SecretKey, kMac: SecretKey): BACResult {
        // Same as the key-spec variant, but the caller supplies the derived encryption and MAC
        // keys directly.
        val bacResult = BACProtocol(
            bacSender,
            maxTranceiveLength,
            shouldCheckMAC
        ).doBAC(kEnc, kMac)

        wrapper = bacResult.wrapper
        appletFileSystem.setWrapper(wrapper)
        return bacResult
    }

    @Synchronized
    @Throws(CardServiceException::class)
    override fun doPACE(
        keySpec: AccessKeySpec,
        oid: String,
        params: AlgorithmParameterSpec,
        parameterId: BigInteger
    ): PACEResult {
        // The current wrapper is passed in so PACE commands are protected if a session exists; it
        // is null on a fresh connection.
        val paceResult = PACEProtocol(
            paceSender,
            wrapper,
            maxTranceiveLength,
            shouldCheckMAC
        )
            .doPACE(keySpec, oid, params, parameterId)

        // PACE yields new session keys, which replace the old wrapper for all later reads.
        wrapper = paceResult.wrapper
        appletFileSystem.setWrapper(wrapper)
        return paceResult
    }

    @Synchronized
    @Throws(CardServiceException::class)
    override fun doEACCA(
        keyId: BigInteger,
        oid: String,
        publicKeyOID: String,
        publicKey: PublicKey
    ): EACCAResult {
        // Chip authentication runs inside the current session and then replaces it with its own
        // wrapper.
        val result =
            EACCAProtocol(
                eacCASender,
                wrapper,
                maxTranceiveLength,
                shouldCheckMAC
            )
                .doCA(keyId, oid, publicKeyOID, publicKey)
        wrapper = result.wrapper
        appletFileSystem.setWrapper(wrapper)
        return result
    }

    @Synchronized
    @Throws(CardServiceException::class)
    override fun doEACTA(
        caReference: CVCPrincipal,
        terminalCertificates: List<CardVerifiableCertificate>,
        terminalKey: PrivateKey,
        taAlg: String,
        chipAuthenticationResult: EACCAResult,
        documentNumber: String
    ): EACTAResult {
        // Terminal authentication keyed by document number; the returned result carries no new
        // wrapper, so the session is unchanged.
        return EACTAProtocol(eacTASender, wrapper)
            .doEACTA(
                caReference, terminalCertificates, terminalKey, taAlg,
                chipAuthenticationResult, documentNumber
            )
    }


    @Synchronized
    @Throws(CardServiceException::class)
    override fun doEACTA(
        caReference: CVCPrincipal,
        terminalCertificates: List<CardVerifiableCertificate>,
        terminalKey: PrivateKey,
        taAlg: String,
        chipAuthenticationResult: EACCAResult,
        paceResult: PACEResult
    ): EACTAResult {
        // Same as above, but the PACE result is used in place of the document number.
        return EACTAProtocol(eacTASender, wrapper)
            .doTA(caReference, terminalCertificates, terminalKey, taAlg, chipAuthenticationResult, paceResult)
    }

    @Throws(CardServiceException::class)
    override fun doAA(publicKey: PublicKey, digestAlgorithm: String, signatureAlgorithm: String, challenge: ByteArray): AAResult {
        // Unlike the other protocols, this one is not synchronized, and it leaves the wrapper as
        // it is.
        return AAProtocol(aaSender, wrapper).doAA(publicKey, digestAlgorithm, signatureAlgorithm, challenge)
    }

    /** Closes the service for reading.  */
    override fun close() {
        // The `finally` block marks the service closed even if the underlying close throws; in
        // that case the wrapper is not cleared.
        try {
            service.close()
        } finally {
            isOpen = false
        }
        wrapper = null
    }

    override fun getWrapper(): SecureMessagingWrapper {
        // Throws `NullPointerException` when no protocol has set a wrapper yet, or after `close`.
        return wrapper!!
    }

    @Throws(CardServiceException::class)
    override fun transmit(commandAPDU: CommandAPDU): ResponseAPDU {
        return service.transmit(commandAPDU)
    }

    @Throws(CardServiceException::class)
    override fun getATR(): ByteArray {
        return service.getATR()
    }

    override fun isConnectionLost(e: Exception): Boolean {
        return service.isConnectionLost(e)
    }

    fun shouldCheckMAC(): Boolean {
        return shouldCheckMAC
    }

    @Synchronized
    @Throws(CardServiceException::class)
    override fun getInputStream(fid: Short): CardFileInputStream {
        // Each branch locks its own file system while selecting the file and building the stream;
        // the stream then reads in chunks of at most `maxBlockSize` bytes.
        if (!isAppletSelected) {
            synchronized(rootFileSystem) {
                rootFileSystem.selectFile(fid)
                return CardFileInputStream(
                    maxBlockSize,
                    rootFileSystem
                )
            }
        }
        synchronized(appletFileSystem) {
            appletFileSystem.selectFile(fid)
            return CardFileInputStream(
                maxBlockSize,
                appletFileSystem
            )
        }
    }

    override fun addAPDUListener(l: APDUListener) {
        service.addAPDUListener(l)
    }

    override fun removeAPDUListener(l: APDUListener) {
        service.removeAPDUListener(l)
    }

    override fun getAPDUListeners(): Collection<APDUListener> {
        return service.getAPDUListeners()
    }

    override fun notifyExchangedAPDU(event: APDUEvent) {
        val apduListeners = getAPDUListeners()
        // Returns at once when there are no listeners, whether the collection is null or empty.
        if (apduListeners == null || apduListeners.isEmpty()) {
            return
        }
        for (listener in apduListeners) {
            listener.exchangedAPDU(event)
        }
    }

    companion object {
        /**
         * Shares jmrtd's logger name, so its messages appear alongside the library's own.
         */
        private val LOGGER: Logger = Logger.getLogger("org.jmrtd")
        /**
         * Turned into bytes for the SELECT command in `sendSelectApplet`.
         */
        private const val AID = "A00000045645444C2D3031"
        /**
         * One-byte short file identifiers, as opposed to the two-byte `EF_` file identifiers
         * below.
         */
        const val SFI_CARD_ACCESS: Byte = 0x1C
        const val SFI_COM: Byte = 0x1E
        const val SFI_DG1: Byte = 0x01
        const val SFI_DG5: Byte = 0x05
        const val SFI_DG6: Byte = 0x06
        const val SFI_DG7: Byte = 0x07
        const val SFI_DG8: Byte = 0x08
        const val SFI_DG9: Byte = 0x09
        const val SFI_DG10: Byte = 0x0A
        const val SFI_DG11: Byte = 0x0B
        const val SFI_DG12: Byte = 0x0C
        const val SFI_DG13: Byte = 0x0D
        const val SFI_DG14: Byte = 0x0E
        const val SFI_DG15: Byte = 0x0F
        const val SFI_DG16: Byte = 0x10
        const val SFI_SOD: Byte = 0x1D
        const val SFI_CARD_SECURITY: Byte = 0x1D
        const val SFI_CVCA: Byte = 0x1C
        /** The maximum tranceive length for normal cards.  */
        const val NORMAL_MAX_TRANCEIVE_LENGTH = 256
        /**
         * Limit for cards that accept extended-length APDUs, versus 256 for short ones.
         */
        const val EXTENDED_MAX_TRANCEIVE_LENGTH = 65536
        /** Initial maximum block size.  */
        const val DEFAULT_MAX_BLOCKSIZE = 0xE0
        /**
         * Two-byte file identifiers passed to `getInputStream`; for example `EF_DG11` is `0x010B`,
         * while the matching short identifier is `0x0B`.
         */
        const val EF_COM: Short = 0x1E
        const val EF_DG1: Short = 0x01
        const val EF_DG5: Short = 0x05
        const val EF_DG6: Short = 0x06
        const val EF_DG11: Short = 0x010B
        const val EF_DG12: Short = 0x010C
        const val EF_DG13: Short = 0x000D
        const val EF_DG14: Short = 0x010E
        const val EF_SOD: Short = 0x1D
        const val EF_CARD_ACCESS: Short = 0x011C
        const val EF_CARD_SECURITY: Short = 0x1D
        const val EF_CVCA: Short = 0x011C
        /** The key reference for the CAN PACE authentication.  */
        const val CAN_PACE_KEY_REFERENCE: Byte = 0x02
        /** The key reference for the MRZ PACE authentication.  */
        const val MRZ_PACE_KEY_REFERENCE: Byte = 0x01
        /** The key reference for an undefined PACE authentication.  */
        const val NO_PACE_KEY_REFERENCE: Byte = 0x00
        /** The key reference for the PIN PACE authentication.  */
        const val PIN_PACE_KEY_REFERENCE: Byte = 0x03
        /** The key reference for the PUK PACE authentication.  */
        const val PUK_PACE_KEY_REFERENCE: Byte = 0x04
    }
}
