/*
 * Chip application versions, looked up from their numeric value.
 */
package nl.jallavan.rdwrijbewijs.nfc

enum class EDLAppVersion(val value: Int) {
    EDL_V1(1), EDL_V2(2);

    companion object {

        /**
         * Throws `NoSuchElementException` when no version has the given number, for example 3.
         */
        fun fromValue(value: Int): EDLAppVersion {
            return values()
                .first { value == it.value }
        }
    }
}
