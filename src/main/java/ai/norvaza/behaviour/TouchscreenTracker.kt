/*
 * Records the gestures of one activity. ACTION_DOWN stores the start point, time, pressure and
 * size, and the first ACTION_UP or ACTION_CANCEL after it closes the gesture and classifies it by
 * how far it moved. Moves and extra pointers are ignored, so only the start and end points shape a
 * gesture. touchData turns the recorded list into counts, averages and a per-gesture timeline.
 */
package ai.norvaza.behaviour

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Measures each gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL that passes the activity's
 * window. A gesture that moved no more than the touch slop is a tap, one that moved further is a
 * swipe in the direction of its larger axis.
 */
class TouchscreenTracker(private val activity: Activity) {

    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop

    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var downPressure = 0f
    private var downSize = 0f
    /**
     * ACTION_DOWN sets this and the first end event clears it, so an UP or CANCEL with no DOWN
     * before it records nothing.
     */
    private var inGesture = false

    /** One finished gesture; direction is null for a tap. */
    private class Gesture(
        val ts: Long, val x: Float, val y: Float, val direction: String?,
        val durationMs: Float, val pressure: Float, val size: Float
    )

    private val gestures = mutableListOf<Gesture>()

    fun onTouchEvent(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                downTime = e.eventTime
                downPressure = e.pressure
                downSize = e.size
                inGesture = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (inGesture) {
                inGesture = false
                endGesture(e)
            }
        }
    }

    private fun endGesture(e: MotionEvent) {
        val dx = e.x - downX
        val dy = e.y - downY
        // Example with a slop of 8: dx -50 and dy 20 give a distance of about 53.9, past the slop.
        // |dx| is the larger and dx is negative, so the swipe is Left. When |dx| equals |dy| the
        // vertical branch decides.
        val direction = when {
            hypot(dx, dy) <= touchSlop -> null
            abs(dx) > abs(dy) -> if (dx > 0) "Right" else "Left"
            else -> if (dy > 0) "Down" else "Up"
        }
        // ts is wall-clock time when the gesture ends, while durationMs is the gap between the two
        // events' eventTime values; pressure and size come from the DOWN event only.
        gestures.add(
            Gesture(
                System.currentTimeMillis(), downX, downY, direction,
                (e.eventTime - downTime).toFloat(), downPressure, downSize
            )
        )
    }

    /**
     * An empty list gives 0 instead of dividing by zero; durations of 100 and 300 average to 200.
     */
    private fun avg(list: List<Float>): Float =
        if (list.isEmpty()) 0f else list.sum() / list.size

    /** Keyed by the activity, so that merging several trackers' maps keeps each one's data. */
    val touchData: Map<String, Any>
        get() {
            // Taps are the gestures with no direction, so tapCount is the gesture count minus the
            // swipes.
            val swipeDirections = gestures.mapNotNull { it.direction }
            return mapOf(
                activity.javaClass.simpleName to mapOf(
                    "tapCount" to gestures.size - swipeDirections.size,
                    "swipeCount" to swipeDirections.size,
                    "swipeDirections" to swipeDirections,
                    "avgDurationMs" to avg(gestures.map { it.durationMs }),
                    "avgPressure" to avg(gestures.map { it.pressure }),
                    "avgTouchSize" to avg(gestures.map { it.size }),
                    "gestureTimeline" to gestures.map {
                        buildMap {
                            put("type", if (it.direction == null) "Tap" else "Swipe")
                            it.direction?.let { direction -> put("direction", direction) }
                            put("ts", it.ts)
                            put("x", it.x)
                            put("y", it.y)
                            put("durationMs", it.durationMs)
                            put("pressure", it.pressure)
                            put("size", it.size)
                        }
                    }
                )
            )
        }
}
