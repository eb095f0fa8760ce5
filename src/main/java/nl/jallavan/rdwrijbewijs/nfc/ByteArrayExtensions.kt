/*
 * Converts between uppercase hex text and byte arrays and splits byte arrays on a separator byte.
 * toHex and hexStringToByteArray share one digit table, so valid uppercase hex round-trips.
 */
package nl.jallavan.rdwrijbewijs.nfc

const val HEX_CHARS = "0123456789ABCDEF"
val HEX_CHARS_ARRAY = HEX_CHARS.toCharArray()

fun String.hexStringToByteArray(): ByteArray {
  val result = ByteArray(length / 2)
  for (i in indices step 2) {
    // Each character pair becomes the byte at index i/2, with the first digit as the high nibble;
    // for example, "A5" gives 10 shl 4 or 5, which is 0xA5.
    result[i shr 1] = HEX_CHARS.indexOf(this[i]).shl(4).or(HEX_CHARS.indexOf(this[i + 1])).toByte()
  }
  return result
}

fun ByteArray.toHex(): String {
  val buffer = StringBuffer()
  for (b in this) {
    // Masking before the shift keeps the index in 0..15 even for negative bytes; for example, -1
    // (0xFF) gives "FF".
    buffer.append(HEX_CHARS_ARRAY[(b.toInt() and 0xf0).ushr(4)])
    buffer.append(HEX_CHARS_ARRAY[(b.toInt() and 0x0f)])
  }
  return buffer.toString()
}

/**
 * Separators are dropped, and adjacent or edge separators yield empty chunks; for example,
 * [1,0,0,2] split on 0 gives [1], [], [2], and an empty array gives one empty chunk.
 */
fun ByteArray.splitByteArray(separator: Byte): List<ByteArray> {
  var start = 0
  val chunks = mutableListOf<ByteArray>()
  forEachIndexed { i, b ->
    if (b == separator) {
      chunks += copyOfRange(start, i)
      start = i + 1
    }
  }

  // Take what's left (w/o including the separator byte).
  chunks += copyOfRange(start, size)
  return chunks
}
