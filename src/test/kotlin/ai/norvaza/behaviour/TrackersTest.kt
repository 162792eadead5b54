/*
 * Tests the other trackers through a tracked activity and Robolectric's shadow sensor manager. It
 * covers button touch and click logging, scroll speed, distance, direction and rage detection, and
 * rotation logging with rage rotation. It also covers orientation sampling, the session log's
 * drain and clear, finding a scroll view in a layout, and that switching one tracker off leaves
 * the others recording. Readings are pushed straight to the registered listeners.
 */
package ai.norvaza.behaviour

import ai.norvaza.behaviour.SenseBehaviour.Companion.findScrollableChild
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

class TrackersTest : SdkTest() {

    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

    /**
     * Caches sensors by type, so each type is added to the sensor manager only once per test.
     */
    private val added = mutableMapOf<Int, Sensor>()

    private fun sensor(type: Int) = added.getOrPut(type) {
        ShadowSensor.newInstance(type).also {
            // A maximum range of 5 equals the first orientation sample's proximity reading; the
            // second sample reads 0.
            shadowOf(it).setMaximumRange(5f)
            sensors.addSensor(it)
        }
    }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)

    @Test
    fun buttonTouchesAndClicksAreLoggedWithScreenCoordinatesAndTheAppsClickStillRuns() {
        val activity = track()
        val button = activity.button
        val loc = IntArray(2).also { button.getLocationOnScreen(it) }
        // These coordinates are relative to the button; the logged Touch Down adds the button's
        // screen position to them.
        touch(button, MotionEvent.ACTION_DOWN, 12.5f, 8f)
        touch(button, MotionEvent.ACTION_UP, 12.5f, 8f)
        idle()

        val down = events("Touch Down").single()
        assertEquals(loc[0] + 12.5, down.getDouble("x"), 0.01)
        assertEquals(loc[1] + 8.0, down.getDouble("y"), 0.01)
        assertEquals("Button - Send", events("Touch Up").single().getString("el"))
        val click = events("Button Click").single()
        // A click carries no position, so its entry has neither x nor y.
        assertFalse(click.has("x") || click.has("y"))
        assertEquals(1, activity.clicks)
    }

    @Test
    fun scrollingGivesSpeedsDistancesDirectionsAndRageScrollPastTheSpeedThreshold() {
        val scroll = track().scroll
        fun scrollTo(y: Int) {
            scroll.scrollTo(0, y)
            // Robolectric draws no frames: dispatch what a frame after a scroll dispatches
            ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
            idle(1000)
        }
        // The first scroll only sets the starting point, so no direction is recorded yet.
        scrollTo(100)
        assertEquals(emptyList<String>(), scrollData()["directions"])
        // 1000 pixels in about one second gives the slow speed, and the later 3000 pixels in the
        // same time gives three times that. The rage check flags the second speed but not the
        // first, and the two distances average to 2000.
        scrollTo(1100)
        assertEquals(false, scrollData()["rageScrollDetected"])
        scrollTo(4100)
        val data = scrollData()
        val (slow, fast) = data["scrollSpeedTimeline"] as List<*>
        assertTrue(slow as Float in 900f..1000f)
        assertEquals(3 * slow, fast as Float, 0.1f)
        assertEquals(2000f, data["avgScrollDistance"])
        assertEquals(listOf("Down", "Down"), data["directions"])
        assertEquals(true, data["rageScrollDetected"])
    }

    private fun scrollData() = SenseBehaviour.scrollTracker!!.getScrollData()

    @Test
    fun rotationBucketChangesAreLoggedAndRageNeedsTurnsWithinTheWindow() {
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        track()
        // Gravity along y is logged as PORTRAIT and gravity along negative x as LANDSCAPE.
        send(accelerometer, 0f, 9.8f, 0f)
        send(accelerometer, -9.8f, 0f, 0f)
        var logged = events("SCREEN_ORIENTATION_CHANGE").map { JSONObject(it.getString("extra")) }
        assertEquals(listOf("PORTRAIT", "LANDSCAPE"), logged.map { it.getString("orientation") })
        assertEquals("screen", events("SCREEN_ORIENTATION_CHANGE")[0].getString("el"))

        // Four more changes make six in quick succession, and only the sixth is flagged as rage.
        repeat(2) { send(accelerometer, 0f, 9.8f, 0f); send(accelerometer, -9.8f, 0f, 0f) }
        logged = events("SCREEN_ORIENTATION_CHANGE").map { JSONObject(it.getString("extra")) }
        assertEquals(listOf(false, false, false, false, false, true), logged.map { it.getBoolean("rageRotation") })

        // Two seconds of idle leave the earlier turns outside the rage window, so the next change
        // is not flagged.
        idle(2000)
        send(accelerometer, 0f, 9.8f, 0f)
        assertFalse(JSONObject(events("SCREEN_ORIENTATION_CHANGE").last().getString("extra")).getBoolean("rageRotation"))

        // Upright readings wobbling between 358 and 2 degrees turn by 4 degrees each, not 356
        repeat(3) { send(accelerometer, 0.342f, 9.794f, 0f); send(accelerometer, -0.342f, 9.794f, 0f) }
        // This landscape change follows six wobble readings and must still not be flagged, so the
        // wobble may not add up to rage.
        send(accelerometer, -9.8f, 0f, 0f)
        assertFalse(JSONObject(events("SCREEN_ORIENTATION_CHANGE").last().getString("extra")).getBoolean("rageRotation"))
    }

    private fun sample(tilt: FloatArray, gyro: FloatArray, proximity: Float): Map<*, *> {
        val (accelerometer, gyroscope, near) =
            listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PROXIMITY).map { sensor(it) }
        var result: Map<*, *>? = null
        // Runs getOrientationData on another thread, while this thread idles the looper until all
        // three listeners are registered, sends one reading per sensor, and idles until the result
        // is set.
        Thread { result = SenseBehaviour.getOrientationData(app) }.start()
        idleUntil { sensors.getListeners().size == 3 }
        send(accelerometer, *tilt)
        send(gyroscope, *gyro)
        send(near, proximity)
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun orientationSamplingAveragesReadingsAndDerivesStates() {
        // With one reading per sensor the averages equal the readings: tilt z of 9.8 counts as
        // flat, gyro y of 4 as moving fast, and proximity 5 as not in a pocket.
        var data = sample(floatArrayOf(1f, 2f, 9.8f), floatArrayOf(0f, 4f, 0f), 5f)
        assertEquals(mapOf("avgTiltX" to 1f, "avgTiltY" to 2f, "avgTiltZ" to 9.8f), data["avgTilt"])
        assertEquals(mapOf("isFlatSurface" to true, "isPhoneMovingFast" to true, "pocketModeDetected" to false), data["derivedStates"])
        assertEquals(listOf(5f), (data["timelines"] as Map<*, *>)["proximityTimeline"])
        assertEquals("Portrait", data["orientationMode"])

        // Tilt z of 0 is not flat, a still gyroscope is not moving fast, and proximity 0 counts as
        // a pocket.
        data = sample(floatArrayOf(1f, 35f, 0f), floatArrayOf(0f, 0f, 0f), 0f)
        assertEquals(mapOf("isFlatSurface" to false, "isPhoneMovingFast" to false, "pocketModeDetected" to true), data["derivedStates"])

        // The +land qualifier switches the configuration to landscape, which getOrientationMode
        // reports as Landscape Left.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals("Landscape Left", SenseBehaviour.getOrientationMode())
    }

    @Test
    fun sessionLogReturnsDrainsAndClears() {
        EventLogger.log(InteractionEvent(1L, "Button Click", element = "Button - Send"), app)
        EventLogger.log(InteractionEvent(2L, "Touch Down", 3f, 4f, "Button - Send"), app)
        assertEquals(listOf("Button Click", "Touch Down"), EventLogger.getAll().map { it.getString("et") })
        assertEquals(2, EventLogger.drain().size)
        assertEquals(emptyList<JSONObject>(), EventLogger.drain())
        EventLogger.log(InteractionEvent(3L, "Touch Up"), app)
        EventLogger.clear()
        assertEquals(emptyList<JSONObject>(), EventLogger.getAll())
    }

    @Test
    fun findScrollableChildFindsANestedScrollViewOrNothing() {
        val activity = track()
        // The field's parent is the root LinearLayout, in which the nested ScrollView is found; a
        // layout holding only a TextView gives null.
        assertSame(activity.scroll, (activity.field.parent as LinearLayout).findScrollableChild())
        assertNull(LinearLayout(activity).apply { addView(TextView(activity)) }.findScrollableChild())
    }

    @Test
    fun aSwitchedOffTrackerRecordsNothingWhileTheOthersStillDo() {
        for (flag in listOf("enableInputs", "enableTouches", "enableButtons")) {
            // @Before resets only once per test, so each pass clears the data left by the previous
            // pass.
            SenseBehaviour.clearAllData()
            val activity = track(SenseBehaviourConfig(apiKey = "key-1", sense_id = "S-1", optional = mapOf(flag to false)))
            activity.field.append("a")
            activity.button.performClick()
            idle()

            // The first argument is the message, then expected and actual: each tracker must
            // record unless it is the one whose flag is false.
            assertEquals(flag, flag != "enableInputs", events("Character Input").size == 1)
            assertEquals(flag, flag != "enableInputs", KeystrokeSDK.getData()["totalKeys"] == 1)
            assertEquals(flag, flag != "enableTouches", SenseBehaviour.ActivityTrackers.touchTrackers.containsKey(activity))
            assertEquals(flag, flag != "enableButtons", events("Button Click").size == 1)
        }
    }
}
