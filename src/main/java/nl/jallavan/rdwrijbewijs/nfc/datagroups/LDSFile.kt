package nl.jallavan.rdwrijbewijs.nfc.datagroups

import org.jmrtd.lds.LDSElement

/**
 * Single-byte tags identifying each elementary file; the data group classes pass theirs to the
 * DataGroup constructor.
 */
interface LDSFile : LDSElement {
    companion object {
        /** Tag of the common data elementary file.  */
        const val EF_COM_TAG = 0x60

        /** Tag of data group 1.  */
        const val EF_DG1_TAG = 0x61

        /** Tag of data group 5.  */
        const val EF_DG5_TAG = 0x67

        /** Tag of data group 6.  */
        const val EF_DG6_TAG = 0x75

        /** Tag of data group 11.  */
        const val EF_DG11_TAG = 0x6D

        /** Tag of data group 12.  */
        const val EF_DG12_TAG = 0x71

        /** Tag of data group 13.  */
        const val EF_DG13_TAG = 0x6F

        /** Tag of data group 14.  */
        const val EF_DG14_TAG = 0x6E

        /** Tag of the security object document.  */
        const val EF_SOD_TAG = 0x77
    }
}
