/*
 * Records readings from the device's default gyroscope while registered. startListening registers
 * at UI rate only if such a sensor exists, and stopListening unregisters. Between those calls,
 * each reading appends x, y and z to three per-axis histories and the same {x, y, z} map to both
 * gyroscopeData and gyroTimeline, so all five lists grow in step. Nothing here trims or clears
 * them.
 */
package ai.norvaza.behaviour

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class GyroscopeHelper(context: Context) : SensorEventListener {

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null on devices without a gyroscope, and startListening then registers nothing.
     */
    private val gyroscope: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    var gyroscopeData: MutableList<Map<String, Float>> = mutableListOf()

    val gyroXHistory: MutableList<Float> = mutableListOf() // Include gyroX data
    val gyroYHistory: MutableList<Float> = mutableListOf() // Store gyroY data
    val gyroZHistory: MutableList<Float> = mutableListOf() // Store gyroZ data

    // Time-series of {x,y,z}
    val gyroTimeline: MutableList<Map<String, Float>> = mutableListOf()

    fun startListening() {
        gyroscope?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // For a gyroscope, values[0..2] are the rates of rotation around the x, y and z axes in
        // rad/s.
        event?.values?.let { values ->
            val gyroX = values[0]
            val gyroY = values[1]
            val gyroZ = values[2]

            // Append individual gyroscope values to respective lists
            gyroXHistory.add(gyroX)
            gyroYHistory.add(gyroY)
            gyroZHistory.add(gyroZ)

            val frame = mapOf(
                "x" to gyroX,
                "y" to gyroY,
                "z" to gyroZ
            )
            gyroscopeData.add(frame)

            // same frame into timeline
            gyroTimeline.add(frame)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}


}
