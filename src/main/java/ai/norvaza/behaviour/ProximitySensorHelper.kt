/*
 * Registers for the device's default proximity sensor and, for each reading, appends the distance
 * to both lists and labels it Near or Far against the sensor's maximum range. No readings arrive
 * until startListening, and stopListening unregisters this listener from all sensors.
 */
package ai.norvaza.behaviour

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ProximitySensorHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    // Current proximity status
    var proximityData: String = "Unknown"

    // Timeline for analytics
    val proximityHistory = mutableListOf<Float>()
    val proximityTimeline = mutableListOf<Float>()

    fun startListening() {
        proximitySensor?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            val distance = event.values[0]
            proximityHistory.add(distance)
            proximityTimeline.add(distance)
            // A reading equal to the maximum range counts as Far; with a 5 cm range, 0 is Near and
            // 5 is Far.
            proximityData = if (distance < proximitySensor!!.maximumRange) "Near" else "Far"
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
