/*
 * Backs the licence detail screen: it tracks which side of the card is shown and turns
 * accelerometer and magnetometer readings into a coarse tilt value for the UI. onViewCreated must
 * run first, because it sets the lateinit sensorManager and registers this object for both
 * sensors, and onDestroyView unregisters it. Each sensor event stores the latest reading and
 * recomputes the orientation. processOrientations publishes a new SensorInfo only when a 12-degree
 * bucket changes.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import nl.jallavan.rdwrijbewijs.models.ModelYear
import nl.jallavan.rdwrijbewijs.models.SensorInfo
import nl.jallavan.rdwrijbewijs.models.Side
import nl.jallavan.rdwrijbewijs.utils.backImageResourceId
import nl.jallavan.rdwrijbewijs.utils.frontImageResourceId
import nl.jallavan.rdwrijbewijs.utils.getUVImageResourceId
import nl.jallavan.rdwrijbewijs.utils.getUVInfoResourceId
import nl.jallavan.rdwrijbewijs.utils.SingleLiveEvent

class DrivingLicenseDetailsViewModel(val modelYear: ModelYear) : ViewModel(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null

    /**
     * These hold the last bucket seen for each angle, in the range 0 to 9, so sensorInfo is only
     * set when a bucket changes.
     */
    private var prevPitchModulus: Int = 0
    private var prevRollModulus: Int = 0

    val visibleSide = SingleLiveEvent(Side.FRONT)
    val sensorInfo = MutableLiveData(SensorInfo(0, false))

    private val rotationMatrix: FloatArray = FloatArray(9)
    private var accelerometerValues: FloatArray = FloatArray(3)
    private var magneticFieldValues: FloatArray = FloatArray(3)

    /**
     * This is recomputed on every read, so it follows flipVisibleSide without extra state.
     */
    val currentImageResourceId: Int
        get() = if (visibleSide.value == Side.FRONT)
            modelYear.frontImageResourceId
        else modelYear.backImageResourceId

    var hasUV: Boolean = false

    val uvInfoResourceId: Int
        get() = modelYear.getUVInfoResourceId(visibleSide.value!!)

    val uvImageResourceId: Int
        get() = modelYear.getUVImageResourceId(visibleSide.value!!)

    fun onViewCreated(context: Context) {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST)
    }

    fun onDestroyView() {
        // This removes the listener from every sensor it was registered for. Calling it before
        // onViewCreated throws, because sensorManager is lateinit.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        when (event?.sensor?.type) {
            // Each event keeps the latest reading for its own sensor. The orientation is then
            // recomputed with whatever the other sensor last reported.
            Sensor.TYPE_ACCELEROMETER -> accelerometerValues = event!!.values
            Sensor.TYPE_MAGNETIC_FIELD -> magneticFieldValues = event!!.values
        }
        computeOrientation()
    }


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun flipVisibleSide() {
        visibleSide.value = when (visibleSide.value!!) {
            Side.FRONT -> Side.BACK
            Side.BACK -> Side.FRONT
        }
    }


    private fun computeOrientation() {
        // When the readings are unusable, nothing is published, for example while the zero-filled
        // starting arrays have not yet been replaced by both sensors.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticFieldValues)) {
            val orientations = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientations)
            processOrientations(orientations)
        }
    }

    // Publishes the roll bucket when it changed, otherwise the pitch bucket when that changed
    private fun processOrientations(orientationValues: FloatArray) {
        // Index 2 of getOrientation's output is roll, from -π to π. Index 1 is pitch, checked only
        // when the roll bucket is unchanged.
        var angleModulus = radiansToModulus(orientationValues[2])

        val shouldUpdate: Boolean

        if (angleModulus != prevRollModulus) {
            shouldUpdate = true
            prevRollModulus = angleModulus
        } else {

            angleModulus = radiansToModulus(orientationValues[1])

            if (angleModulus != prevPitchModulus) {
                shouldUpdate = true
                prevPitchModulus = angleModulus
            } else {
                shouldUpdate = false
            }
        }

        if (shouldUpdate) {
            // The rotated flag always comes from roll, even when the pitch bucket is the one
            // published. It is true beyond ±2 radians, which is about ±115 degrees.
            val rotated = orientationValues[2] < -2 || orientationValues[2] > 2
            sensorInfo.value = SensorInfo(angleModulus, rotated)
        }
    }

    // Buckets the angle in steps of 12 degrees, wrapping every 10 buckets
    private fun radiansToModulus(radians: Float): Int {
        // For example, 0 rad gives (0 + 180) / 12 = 15, and 15 % 10 = 5. 90 degrees gives 270 / 12
        // = 22, so the bucket is 2. toInt truncates toward zero, and 360 degrees span 30 steps, so
        // angles 120 degrees apart share a bucket.
        return ((radianToDegree(radians).toInt() + 180) / 12) % 10
    }

    private fun radianToDegree(angle: Float): Float {
        return (angle * (180 / Math.PI)).toFloat()
    }
}
