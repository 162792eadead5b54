/*
 * Watches device orientation, keeps the last 1.5 seconds of angles to flag rapid back-and-forth
 * rotation, and logs an event through EventLogger each time the angle enters a new 90-degree
 * bucket. The listener, the sample window and the last bucket are singleton state shared by start
 * and stop. stop clears all of it, so the next start begins fresh.
 */
package ai.norvaza.behaviour

import android.content.Context
import android.os.SystemClock
import android.view.OrientationEventListener
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.sign

object RotationTracker {

    private var listener: OrientationEventListener? = null

    private val angleHistory = ArrayDeque<Pair<Int, Long>>() // angle, timestamp
    private const val RAGE_WINDOW_MS = 1_500L
    private const val RAGE_TOTAL_ANGLE = 180
    private const val RAGE_DIRECTION_CHANGES = 4

    private var lastBucket: String? = null

    fun start(context: Context) {
        if (listener != null) return

        listener = object : OrientationEventListener(context.applicationContext) {
            override fun onOrientationChanged(angle: Int) {
                if (angle == ORIENTATION_UNKNOWN) return
                val now = SystemClock.elapsedRealtime()

                recordAngle(angle, now)
                val rage = detectRageRotation()

                val bucket = angleToBucket(angle)
                // Every sample is recorded before this check, so rage detection sees all movement.
                // An event and its rage flag are logged only when the bucket changes; for example,
                // 44 falls in PORTRAIT and 46 in LANDSCAPE.
                if (bucket == lastBucket) return

                lastBucket = bucket
                logRotation(bucket, rage, context)
            }
        }

        // If the device cannot report orientation, the listener is kept but never enabled, so
        // later start calls return early until stop.
        if (listener!!.canDetectOrientation()) {
            listener!!.enable()
        }
    }

    fun stop() {
        listener?.disable()
        listener = null
        angleHistory.clear()
        lastBucket = null
    }

    /* ---------------- Rage Detection ---------------- */

    private fun recordAngle(angle: Int, time: Long) {
        angleHistory.addLast(angle to time)
        // Keeps samples no older than the window, measured from the newest one: at 5000 ms, a
        // sample taken at 3500 stays and one at 3400 goes.
        while (angleHistory.isNotEmpty() && time - angleHistory.first().second > RAGE_WINDOW_MS) {
            angleHistory.removeFirst()
        }
    }

    private fun detectRageRotation(): Boolean {
        if (angleHistory.size < 3) return false

        var totalRotation = 0
        var directionChanges = 0
        var lastDirection = 0

        for (i in 1 until angleHistory.size) {
            val prev = angleHistory[i - 1].first
            val curr = angleHistory[i].first

            // The shorter way round, so 358 to 2 is +4, not -356.
            val delta = (curr - prev + 540) % 360 - 180
            // From 10 to 200 the delta is (190 + 540) % 360 - 180 = -170.
            totalRotation += abs(delta)

            val direction = delta.sign
            // A zero delta after movement counts as a change and resets lastDirection, so the next
            // nonzero move is not counted. Samples 0, 60, 0, 60, 0, 60 give alternating deltas of
            // +60 and -60, a total of 300 degrees with 4 changes, which flags rage.
            if (lastDirection != 0 && direction != lastDirection) {
                directionChanges++
            }
            lastDirection = direction
        }

        return totalRotation >= RAGE_TOTAL_ANGLE && directionChanges >= RAGE_DIRECTION_CHANGES
    }


    /* ---------------- Logging ---------------- */

    private fun logRotation(bucket: String, rageRotation: Boolean, context: Context) {
        val payload = JSONObject().apply {
            put("orientation", bucket)
            put("rageRotation", rageRotation)
        }.toString()

        EventLogger.log(
            event = InteractionEvent(
                timestamp = System.currentTimeMillis(),
                eventType = "SCREEN_ORIENTATION_CHANGE",
                element = "screen",
                extra = payload
            ),
            context = context
        )
    }

    /* ---------------- Helpers ---------------- */

    private fun angleToBucket(angle: Int): String =
        when (angle) {
            in 45..134 -> "LANDSCAPE"
            in 135..224 -> "PORTRAIT_REVERSE"
            in 225..314 -> "LANDSCAPE_REVERSE"
            else -> "PORTRAIT"
        }
}
