/*
 * Stand-in for the device's NFC link: a Robolectric shadow of IsoDep that hands every APDU to the
 * simulated licence chip in [ShadowSimulatedIsoDep.chip] instead of a radio. Install it with
 * @Config(shadows = [ShadowSimulatedIsoDep::class]); connect, close and the rest stay ShadowIsoDep's.
 */
package stubs.chip

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowSimulatedIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        if (apdusLeft-- <= 0) chip = null
        return (chip ?: throw TagLostException("No chip in the field")).transceive(data)
    }

    companion object {
        /** The chip in the field; null makes every transceive fail as a lost tag. */
        var chip: SimulatedLicenceChip? = null

        /** APDUs the chip answers before it leaves the field (a read torn off midway). */
        var apdusLeft = Int.MAX_VALUE
    }
}
