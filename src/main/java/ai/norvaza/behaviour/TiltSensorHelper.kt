/*
 * Listens to the default accelerometer and, for each reading, appends x, y and z to per-axis lists
 * and to a combined timeline, then labels the tilt. Readings arrive only between startListening
 * and stopListening.
 */
package ai.norvaza.behaviour

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

class TiltSensorHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // Current tilt status
    var tiltPosition: String = "Unknown"

    // Timelines for analytics
    val tiltXHistory = mutableListOf<Float>()
    val tiltYHistory = mutableListOf<Float>()
    val tiltZHistory = mutableListOf<Float>()
    val tiltTimeline = mutableListOf<Map<String, Float>>()

    fun startListening() {
        accelerometer?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            val (x, y, z) = it.values
            tiltXHistory.add(x)
            tiltYHistory.add(y)
            tiltZHistory.add(z)
            tiltTimeline.add(mapOf("x" to x, "y" to y, "z" to z))

            // Axes are checked in the order x, y, z against 5 m/s², so the first large axis wins:
            // x = 6 and y = 7 gives Tilted Left. Lying flat, gravity near 9.8 on z gives Face Up,
            // and no axis above 5 gives Stable.
            tiltPosition = when {
                abs(x) > 5 -> if (x > 0) "Tilted Left" else "Tilted Right"
                abs(y) > 5 -> if (y > 0) "Forward Tilt" else "Backward Tilt"
                abs(z) > 5 -> if (z > 0) "Face Up" else "Face Down"
                else -> "Stable"
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
