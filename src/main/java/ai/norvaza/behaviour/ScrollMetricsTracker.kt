/*
 * Measures vertical scrolling under a root view. Every view present at construction gets a
 * scroll-changed listener, and each accepted event turns the change in scrollY since the previous
 * event into speed, acceleration, distance and direction samples. All views share one baseline
 * (lastScrollY, lastTime) and one set of lists, and getScrollData summarises them until reset.
 */
package ai.norvaza.behaviour

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs

class ScrollMetricsTracker(private val rootView: ViewGroup) {

    private var lastScrollY = 0
    private var lastTime = 0L

    private val speedList = mutableListOf<Float>()
    private val accelerationList = mutableListOf<Float>()
    private val distanceList = mutableListOf<Float>()
    private val directionTrace = mutableListOf<String>()

    private var rageScrollDetected = false
    private val rageScrollSpeedThreshold = 2500f
    private val rageScrollAccelThreshold = 3000f

    init {
        attachGlobalListener(rootView)
    }

    private fun attachGlobalListener(view: View) {
        view.viewTreeObserver.addOnScrollChangedListener {
            captureScroll(view)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                attachGlobalListener(view.getChildAt(i))
            }
        }
    }

    private fun captureScroll(view: View) {
        val now = SystemClock.elapsedRealtime()

        // Reject invalid scroll events
        if (view.scrollY == 0 && !view.canScrollVertically(1) && !view.canScrollVertically(-1)) {
            return
        }

        val currentY = view.scrollY
        // The first accepted event after construction or reset only sets the baseline and records
        // nothing.
        if (lastTime == 0L) {
            lastScrollY = currentY
            lastTime = now
            return
        }

        // Converts milliseconds to seconds, so speed is in pixels per second; events in the same
        // millisecond are skipped to avoid dividing by zero.
        val deltaTime = (now - lastTime) / 1000f
        if (deltaTime <= 0f) return

        val delta = (currentY - lastScrollY).toFloat()
        if (delta == 0f) return

        // Moving 300 px in 0.1 s gives 3000 px/s, which is above the 2500 threshold, so rage is
        // flagged.
        val speed = delta / deltaTime
        // Acceleration is the change in speed over the same interval; the first sample has no
        // previous speed and gets 0.
        val acceleration = if (speedList.isNotEmpty()) {
            (speed - speedList.last()) / deltaTime
        } else {
            0f
        }

        speedList.add(speed)
        accelerationList.add(acceleration)
        distanceList.add(abs(delta))
        directionTrace.add(if (delta > 0) "Down" else "Up")

        detectRageScroll(speed, acceleration)

        lastScrollY = currentY
        lastTime = now
    }

    private fun detectRageScroll(speed: Float, acceleration: Float) {
        if (abs(speed) > rageScrollSpeedThreshold ||
            abs(acceleration) > rageScrollAccelThreshold
        ) {
            // The flag only ever turns on here and stays set until reset.
            rageScrollDetected = true
        }
    }

    private fun avg(list: List<Float>): Float =
        if (list.isEmpty()) 0f else list.sum() / list.size

    fun getScrollData(): Map<String, Any> {
        if (speedList.isEmpty()) return emptyData()

        // The timelines in the map are the live lists, so a later reset or a new scroll changes
        // what a caller holding the map sees.
        return mapOf(
            "avgSpeed" to avg(speedList),
            "avgAcceleration" to avg(accelerationList),
            "avgScrollDistance" to avg(distanceList),
            "directions" to directionTrace,
            "scrollSpeedTimeline" to speedList,
            "accelerationTimeline" to accelerationList,
            "rageScrollDetected" to rageScrollDetected
        )
    }

    /**
     * Clears the samples and the baseline but leaves the scroll listeners attached.
     */
    fun reset() {
        speedList.clear()
        accelerationList.clear()
        distanceList.clear()
        directionTrace.clear()
        rageScrollDetected = false
        lastScrollY = 0
        lastTime = 0L
    }

    fun emptyData(): Map<String, Any> = mapOf(
        "avgSpeed" to 0f,
        "avgAcceleration" to 0f,
        "avgScrollDistance" to 0f,
        "directions" to emptyList<String>(),
        "scrollSpeedTimeline" to emptyList<Float>(),
        "accelerationTimeline" to emptyList<Float>(),
        "rageScrollDetected" to false
    )
}
