/*
 * Supplies JMRTD with a BAC access key derived from the given MRZ string.
 */
package nl.jallavan.rdwrijbewijs.nfc

import org.jmrtd.AccessKeySpec

class DrivingLicenseBACKey(private val mrz: String) : AccessKeySpec {
  override fun getKey(): ByteArray = NfcUtils.kSeed(NfcUtils.kDoc(mrz))

  override fun getAlgorithm(): String = "BAC"
}
