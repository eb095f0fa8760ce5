/*
 * Reads fixed-length fields as trimmed Latin-1 text, hex digits or raw bytes. readFully throws
 * EOFException if fewer than count bytes remain.
 */
package nl.jallavan.rdwrijbewijs.nfc

import java.io.DataInputStream

fun DataInputStream.readString(count: Int): String {
  val bytes = ByteArray(count)
  readFully(bytes)

  // Trims control and whitespace characters from both ends.
  return String(bytes, Charsets.ISO_8859_1).trim { char -> char <= ' ' }
}

fun DataInputStream.readBCDEncodedString(count: Int): String {
  val bytes = ByteArray(count)
  readFully(bytes)
  // For packed BCD input, each nibble prints as its decimal digit; for example, 0x19 gives "19".
  return bytes.toHex()
}

fun DataInputStream.readBytes(count: Int): ByteArray = ByteArray(count).apply { readFully(this) }
