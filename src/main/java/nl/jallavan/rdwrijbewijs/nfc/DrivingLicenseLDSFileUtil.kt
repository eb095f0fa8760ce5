/*
 * Translates between data group tags, data group numbers, two-byte file identifiers (FIDs) and
 * one-byte SFIs through stateless companion lookups. A tag maps to a number, the number maps to an
 * FID, and FID_TO_SFI maps an FID to its SFI. Unknown tags or numbers throw NumberFormatException
 * instead of returning a default.
 */
package nl.jallavan.rdwrijbewijs.nfc

import java.util.Collections
import java.util.HashMap

class DrivingLicenseLDSFileUtil {

  companion object {
    /**
     * Only the seven listed tags are accepted; for example, 0x6d gives 11. The exception message
     * shows the tag in lowercase hex.
     */
    fun lookupDataGroupNumberByTag(tag: Int): Int {
      return when (tag) {
        0x61 -> {
          1
        }
        0x67 -> {
          5
        }
        0x6d -> {
          11
        }
        0x71 -> {
          12
        }
        0x75 -> {
          6
        }
        0x6e -> {
          14
        }
        0x6f -> {
          13
        }
        else -> throw NumberFormatException("Unknown tag " + Integer.toHexString(tag))
      }
    }

    /**
     * Looks up the FID given a data group number.
     *
     * @param number data group number
     *
     * @return corresponding FID
     */
    fun lookupFIDByDataGroupNumber(number: Int): Short {
      // The when yields an Int that toShort narrows, and every listed value fits in 16 bits; for
      // example, 11 gives 0x010B.
      return when (number) {
        1 -> {
          0x0001
        }
        5 -> {
          0x0005
        }
        6 -> {
          0x0006
        }
        11 -> {
          0x010B
        }
        12 -> {
          0x010C
        }
        13 -> {
          0x0D
        }
        14 -> {
          0x010E
        }
        else -> throw NumberFormatException("Unknown number $number")
      }.toShort()
    }

    /**
     * Maps file identifiers to corresponding SFIs.
     */
    val FID_TO_SFI = createFIDToSFIMap()
    /**
     * Each SFI equals the low byte of its FID, so 0x010B maps to 0x0B. The unmodifiable wrapper
     * keeps the shared map read-only for callers.
     */
    private fun createFIDToSFIMap(): Map<Short, Byte> {
      val result: MutableMap<Short, Byte> = HashMap(10)
      result[0x001E.toShort()] = 0x1E.toByte() // EF.COM
      result[0x0001.toShort()] = 0x01.toByte() // DG1
      result[0x0005.toShort()] = 0x05.toByte() // DG5
      result[0x0006.toShort()] = 0x06.toByte() // DG6
      result[0x010B.toShort()] = 0x0B.toByte() // DG11
      result[0x010C.toShort()] = 0x0C.toByte() // DG12
      result[0x000D.toShort()] = 0x0D.toByte() // DG13
      result[0x010E.toShort()] = 0x0E.toByte() // DG14
      result[0x001D.toShort()] = 0x1D.toByte() // SOD
      result[0x011C.toShort()] = 0x1C.toByte() // Other data group?
      return Collections.unmodifiableMap(result)
    }
  }
}
