/*
 * Stand-in for the device: a simulated driving-licence chip. It answers the APDUs the app sends
 * through IsoDep (SELECT of the eDL applet, BAC by GET CHALLENGE and MUTUAL AUTHENTICATE, then
 * secure-messaging READ BINARY by SFI and offset) from EF.SOD, DG1, DG5, DG6 and DG11, which it
 * builds from the holder data it is given and signs with the test document-signer key.
 */
package stubs.chip

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber
import org.bouncycastle.asn1.cms.SignedData
import org.bouncycastle.asn1.cms.SignerIdentifier
import org.bouncycastle.asn1.cms.SignerInfo
import org.bouncycastle.asn1.icao.DataGroupHash
import org.bouncycastle.asn1.icao.LDSSecurityObject
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.Util

data class LicenceRestriction(val code: String, val sign: String = "", val value: String = "")

/** Dates are ddMMyyyy. */
data class LicenceCategory(
    val name: String,
    val begin: String,
    val end: String,
    val restrictions: List<LicenceRestriction> = emptyList()
)

/** Dates are ddMMyyyy; photo and signature are the image files' bytes (JPEG, PNG...). */
data class LicenceHolder(
    val surname: String,
    val firstNames: String,
    val dateOfBirth: String,
    val placeOfBirth: String,
    val dateOfIssue: String,
    val dateOfExpiry: String,
    val issuingAuthority: String,
    val documentNumber: String,
    val categories: List<LicenceCategory>,
    val bsn: String,
    val photo: ByteArray,
    val signature: ByteArray,
    val issuingMemberState: String = "NLD"
)

/**
 * A chip made for [mrz] (the QR text): BAC keys come from mrz without its first and last character,
 * and mrz[5] is the app version, which picks the SOD signature: 1 SHA-256 with RSA, 2 RSASSA-PSS
 * (unless [pss] says otherwise).
 */
class SimulatedLicenceChip(
    mrz: String,
    holder: LicenceHolder,
    private val dsKey: PrivateKey = TestPki.dsKey,
    private val dsCert: X509Certificate = TestPki.dsCert,
    pss: Boolean = Character.getNumericValue(mrz[5]) == 2
) {
    /** Files by SFI; a data group's SFI is its number. */
    private val files = DATA_GROUPS.associateWith { dataGroup(it, holder) }.toMutableMap()
    private val kEnc: SecretKey
    private val kMac: SecretKey
    private var selected = false
    private var rndIcc: ByteArray? = null
    private var ksEnc: SecretKey? = null
    private lateinit var ksMac: SecretKey
    private var ssc = 0L
    private var currentFile = 0

    init {
        val seed = MessageDigest.getInstance("SHA-1")
            .digest(mrz.substring(1, mrz.length - 1).toByteArray()).copyOf(16)
        kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        kMac = Util.deriveKey(seed, Util.MAC_MODE)
        files[SFI_SOD] = sod(files.toMap(), pss)
    }

    /** Replaces data group [number] by the one built from [holder]; EF.SOD stays as signed. */
    fun alterDataGroup(number: Int, holder: LicenceHolder) {
        files[number] = dataGroup(number, holder)
    }

    fun transceive(apdu: ByteArray): ByteArray {
        val ins = apdu[1].toInt() and 0xFF
        return when {
            ins == 0xA4 && apdu[2].toInt() == 4 -> select(apdu.copyOfRange(5, 5 + apdu[4]))
            !selected -> sw(0x6985)
            ins == 0x84 -> random(8).also { rndIcc = it } + sw(0x9000)
            ins == 0x82 -> mutualAuthenticate(apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)))
            ins == 0xB0 -> if (ksEnc == null) sw(0x6982) else readBinary(apdu)
            else -> sw(0x6D00)
        }
    }

    private fun select(aid: ByteArray): ByteArray {
        selected = aid.contentEquals(AID)
        ksEnc = null
        rndIcc = null
        return sw(if (selected) 0x9000 else 0x6A82)
    }

    /** data = E.IFD (rnd.IFD, rnd.ICC, K.IFD under kEnc) and its MAC under kMac; wrong keys give 6300. */
    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val rnd = rndIcc
        val eIfd = data.copyOf(32)
        if (rnd == null || data.size != 40 || !mac(kMac, eIfd).contentEquals(data.copyOfRange(32, 40))) {
            return sw(0x6300)
        }
        val s = des(Cipher.DECRYPT_MODE, kEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rnd)) return sw(0x6300)
        val kIcc = random(16)
        val eIcc = des(Cipher.ENCRYPT_MODE, kEnc, rnd + s.copyOf(8) + kIcc)
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE)
        ksMac = Util.deriveKey(seed, Util.MAC_MODE)
        ssc = ByteBuffer.wrap(rnd.copyOfRange(4, 8) + s.copyOfRange(4, 8)).long
        rndIcc = null
        return eIcc + mac(kMac, eIcc) + sw(0x9000)
    }

    /**
     * Command body: DO97 (Le) and DO8E (MAC over SSC, padded header and DO97). P1 with bit 8 set
     * selects the file by SFI and P2 is the offset; otherwise P1P2 is the offset in the current file.
     */
    private fun readBinary(apdu: ByteArray): ByteArray {
        val body = apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))
        ssc++
        val macInput = ssc() + Util.pad(apdu.copyOf(4), 8) + body.copyOf(maxOf(body.size - 10, 0))
        if (body.size < 13 || !mac(ksMac, macInput).contentEquals(body.copyOfRange(body.size - 8, body.size))) {
            ksEnc = null
            return sw(0x6988)
        }
        val le = (body[2].toInt() and 0xFF).takeIf { it > 0 } ?: 256
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        if (p1 and 0x80 != 0) currentFile = p1 and 0x1F
        val offset = if (p1 and 0x80 != 0) p2 else (p1 shl 8) or p2
        val file = files[currentFile] ?: return protect(null, 0x6A82)
        if (offset > file.size) return protect(null, 0x6B00)
        return protect(file.copyOfRange(offset, minOf(offset + le, file.size)), 0x9000)
    }

    /** Response: DO87 (01 and the padded data under KSenc), DO99 (status), DO8E (MAC), status. */
    private fun protect(data: ByteArray?, status: Int): ByteArray {
        ssc++
        val do87 = data?.let { TLVUtil.wrapDO(0x87, byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, ksEnc!!, Util.pad(it, 8))) }
            ?: ByteArray(0)
        val do99 = TLVUtil.wrapDO(0x99, sw(status))
        return do87 + do99 + TLVUtil.wrapDO(0x8E, mac(ksMac, ssc() + do87 + do99)) + sw(status)
    }

    private fun ssc() = ByteBuffer.allocate(8).putLong(ssc).array()

    /**
     * CMS SignedData over the LDS security object (SHA-256 hashes of the data groups); the signature
     * is over the DER of the signed attributes, by the DS key.
     */
    private fun sod(dataGroups: Map<Int, ByteArray>, pss: Boolean): ByteArray {
        val sha256 = AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)
        val hashes = dataGroups.map { (n, bytes) -> DataGroupHash(n, DEROctetString(sha256(bytes))) }
        val lds = LDSSecurityObject(sha256, hashes.toTypedArray()).getEncoded(ASN1Encoding.DER)
        val ldsType = ASN1ObjectIdentifier("2.23.136.1.1.1")
        val attributes = DERSet(
            arrayOf<ASN1Encodable>(
                Attribute(CMSAttributes.contentType, DERSet(ldsType)),
                Attribute(CMSAttributes.messageDigest, DERSet(DEROctetString(sha256(lds))))
            )
        )
        val signer = if (pss) {
            Signature.getInstance("RSASSA-PSS")
                .apply { setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)) }
        } else {
            Signature.getInstance("SHA256withRSA")
        }
        signer.initSign(dsKey)
        signer.update(attributes.getEncoded(ASN1Encoding.DER))
        val algorithm = if (pss) {
            AlgorithmIdentifier(
                PKCSObjectIdentifiers.id_RSASSA_PSS,
                RSASSAPSSparams(sha256, AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, sha256), ASN1Integer(32), ASN1Integer(1))
            )
        } else {
            AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        }
        val certificate = Certificate.getInstance(dsCert.encoded)
        val signerInfo = SignerInfo(
            SignerIdentifier(IssuerAndSerialNumber(certificate.issuer, dsCert.serialNumber)),
            sha256, attributes, algorithm, DEROctetString(signer.sign()), null
        )
        val signedData = SignedData(
            DERSet(sha256), ContentInfo(ldsType, DEROctetString(lds)), DERSet(certificate), null, DERSet(signerInfo)
        )
        return tlv(0x77, ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER))
    }

    companion object {
        const val SFI_SOD = 0x1D
        private val DATA_GROUPS = listOf(1, 5, 6, 11)
        private val AID = hex("A00000045645444C2D3031")
        private val BC = BouncyCastleProvider()
        private val RANDOM = SecureRandom()

        /** The bytes of data group [number] (1, 5, 6 or 11) for [h], as the chip holds them. */
        fun dataGroup(number: Int, h: LicenceHolder): ByteArray = when (number) {
            1 -> {
                val entries = h.categories.flatMap { c ->
                    val head = "${c.name};".toByteArray() + hex(c.begin) + ';'.code.toByte() + hex(c.end)
                    if (c.restrictions.isEmpty()) listOf(head)
                    else c.restrictions.map { head + ";${it.code};${it.sign};${it.value}".toByteArray() }
                }
                tlv(
                    0x61,
                    tlv(
                        0x5F02, text(0x5F03, h.issuingMemberState), text(0x5F04, h.surname),
                        text(0x5F05, h.firstNames), tlv(0x5F06, hex(h.dateOfBirth)), text(0x5F07, h.placeOfBirth),
                        tlv(0x5F0A, hex(h.dateOfIssue)), tlv(0x5F0B, hex(h.dateOfExpiry)),
                        text(0x5F0C, h.issuingAuthority), text(0x5F0E, h.documentNumber)
                    ),
                    tlv(0x7F63, tlv(0x02, hex("%02d".format(entries.size))), *entries.map { tlv(0x87, it) }.toTypedArray())
                )
            }
            5 -> tlv(0x67, tlv(0x5F43, h.signature))
            6 -> {
                // ISO 19794-5 facial record: 14-byte general header, 20-byte facial information and
                // 12-byte image information (left zero), then the image.
                val record = ByteBuffer.allocate(46 + h.photo.size).put("FAC\u0000010\u0000".toByteArray())
                    .putInt(46 + h.photo.size).putShort(1).putInt(32 + h.photo.size).array()
                h.photo.copyInto(record, 46)
                tlv(0x75, tlv(0x5F2E, record))
            }
            11 -> tlv(0x6D, tlv(0x7F70, text(0x80, h.bsn)))
            else -> throw IllegalArgumentException("No data group $number")
        }

        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        private fun tlv(tag: Int, vararg parts: ByteArray) = TLVUtil.wrapDO(tag, parts.fold(ByteArray(0), ByteArray::plus))
        private fun text(tag: Int, s: String) = tlv(tag, s.toByteArray(Charsets.ISO_8859_1))
        private fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())
        private fun random(n: Int) = ByteArray(n).also { RANDOM.nextBytes(it) }
        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun des(mode: Int, key: SecretKey, data: ByteArray) =
            Cipher.getInstance("DESede/CBC/NoPadding").run { init(mode, key, IvParameterSpec(ByteArray(8))); doFinal(data) }

        /** ISO 9797-1 MAC algorithm 3 with padding method 2, as BAC and secure messaging use. */
        private fun mac(key: SecretKey, data: ByteArray) =
            Mac.getInstance("ISO9797Alg3Mac", BC).run { init(key); doFinal(Util.pad(data, 8)) }
    }
}
