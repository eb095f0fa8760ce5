/*
 * Reads a TLV tag and its length together, leaving the stream at the value.
 */
package nl.jallavan.rdwrijbewijs.nfc

import java.io.IOException
import net.sf.scuba.tlv.TLVInputStream

@Throws(IOException::class)
fun TLVInputStream.readTagAndLength(): Pair<Int, Int> = Pair(readTag(), readLength())
