/*
 * Sends synthetic sensor events straight into DrivingLicenseDetailsViewModel and records every
 * SensorInfo it publishes. The first test checks how roll and pitch are bucketed, that only
 * changed buckets are published with roll taking precedence, and the rotated flag. The second test
 * registers and releases the sensors with only an accelerometer present. The gravity helper,
 * shared with the fragment test, builds accelerometer readings for a chosen pitch and roll.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.hardware.Sensor
import android.hardware.SensorManager
import kotlin.math.cos
import kotlin.math.sin
import nl.jallavan.rdwrijbewijs.models.ModelYear
import nl.jallavan.rdwrijbewijs.models.SensorInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DrivingLicenseDetailsViewModelTest {
    @Test
    fun aChangedRollBucketIsPublishedFirstThenAChangedPitchBucket() {
        val vm = DrivingLicenseDetailsViewModel(ModelYear.MODEL2014)
        val published = mutableListOf<SensorInfo>()
        // observeForever needs no lifecycle owner, so each published value is appended. The
        // expected list starts with SensorInfo(0, false) before any tilt.
        vm.sensorInfo.observeForever { published += it }
        fun send(type: Int, vararg values: Float) = vm.onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build())
        // One fixed magnetic reading, sent once, stays in place for every tilt below.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f)
        fun tilt(pitchDeg: Double, rollDeg: Double) = send(Sensor.TYPE_ACCELEROMETER, *gravity(pitchDeg, rollDeg))
        // Buckets: (degrees + 180) / 12 % 10.
        tilt(0.0, 45.0) // roll 8 changed
        // Pitch 30 gives (30 + 180) / 12 = 17, and 17 % 10 = 7.
        tilt(30.0, 45.0) // roll same, pitch 7 changed
        tilt(30.0, 45.0) // nothing changed: nothing published
        tilt(-30.0, 75.0) // roll 1 and pitch 2 changed: roll wins
        tilt(-30.0, 150.0) // roll 7, beyond 2 rad: rotated
        assertEquals(
            listOf(SensorInfo(0, false), SensorInfo(8, false), SensorInfo(7, false), SensorInfo(1, false), SensorInfo(7, true)),
            published)
    }

    @Test
    fun withoutAMagnetometerTheSensorsAreStillRegisteredAndReleased() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val vm = DrivingLicenseDetailsViewModel(ModelYear.MODEL2006)
        vm.onViewCreated(context)
        vm.onDestroyView()
    }

    companion object {
        /** The accelerometer's reading (gravity) of a phone held at [pitchDeg] and [rollDeg]. */
        fun gravity(pitchDeg: Double, rollDeg: Double): FloatArray {
            val (p, r) = Math.toRadians(pitchDeg) to Math.toRadians(rollDeg)
            // Flat and level, pitch and roll 0, gives (0, 0, 9.81). Roll 90 gives (-9.81, 0, 0).
            return doubleArrayOf(-cos(p) * sin(r), -sin(p), cos(p) * cos(r)).map { it.toFloat() * 9.81f }.toFloatArray()
        }
    }
}
