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
    private var inGesture = false

    private var tapCount = 0
    private var swipeCount = 0
    private val swipeDirections = mutableListOf<String>()
    private val durationList = mutableListOf<Float>()
    private val pressureList = mutableListOf<Float>()
    private val sizeList = mutableListOf<Float>()
    private val gestureTimeline = mutableListOf<Map<String, Any>>()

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
        val duration = (e.eventTime - downTime).toFloat()

        val gesture = if (hypot(dx, dy) <= touchSlop) {
            tapCount++
            mapOf("type" to "Tap")
        } else {
            swipeCount++
            val direction = if (abs(dx) > abs(dy)) {
                if (dx > 0) "Right" else "Left"
            } else {
                if (dy > 0) "Down" else "Up"
            }
            swipeDirections.add(direction)
            mapOf("type" to "Swipe", "direction" to direction)
        }

        durationList.add(duration)
        pressureList.add(downPressure)
        sizeList.add(downSize)
        gestureTimeline.add(
            gesture + mapOf(
                "ts" to System.currentTimeMillis(),
                "x" to downX,
                "y" to downY,
                "durationMs" to duration,
                "pressure" to downPressure,
                "size" to downSize
            )
        )
    }

    private fun avg(list: List<Float>): Float =
        if (list.isEmpty()) 0f else list.sum() / list.size

    /** Keyed by the activity, so that merging several trackers' maps keeps each one's data. */
    val touchData: Map<String, Any>
        get() = mapOf(
            activity.javaClass.simpleName to mapOf(
                "tapCount" to tapCount,
                "swipeCount" to swipeCount,
                "swipeDirections" to swipeDirections.toList(),
                "avgDurationMs" to avg(durationList),
                "avgPressure" to avg(pressureList),
                "avgTouchSize" to avg(sizeList),
                "gestureTimeline" to gestureTimeline.toList()
            )
        )
}
