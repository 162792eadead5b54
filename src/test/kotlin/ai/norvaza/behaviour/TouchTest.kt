/*
 * Feeds gestures through the activity's decor view and reads TouchscreenTracker's counts under the
 * TrackedActivity key. It checks how taps and swipes are classified, where the touch-slop boundary
 * lies, and that the button still gets its click.
 */
package ai.norvaza.behaviour

import android.view.MotionEvent
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test

class TouchTest : SdkTest() {

    private fun gesture(activity: TrackedActivity, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val decor = activity.window.decorView
        touch(decor, MotionEvent.ACTION_DOWN, fromX, fromY)
        touch(decor, MotionEvent.ACTION_MOVE, toX, toY)
        touch(decor, MotionEvent.ACTION_UP, toX, toY)
        idle()
    }

    private fun metrics(activity: TrackedActivity) =
        SenseBehaviour.ActivityTrackers.touchTrackers.getValue(activity).touchData["TrackedActivity"] as Map<*, *>

    @Test
    fun tapAndSwipeThroughTheWindowAreMeasuredAndStillReachTheViews() {
        val activity = track()
        val loc = IntArray(2).also { activity.button.getLocationInWindow(it) }
        val x = loc[0] + activity.button.width / 2f
        val y = loc[1] + activity.button.height / 2f
        gesture(activity, x, y, x, y)
        // From (10, 400) to (30, 200), dx is 20 and dy is -200; the vertical axis is larger and dy
        // is negative, so the swipe is Up.
        gesture(activity, 10f, 400f, 30f, 200f)

        val metrics = metrics(activity)
        assertEquals(1, metrics["tapCount"])
        assertEquals(1, metrics["swipeCount"])
        assertEquals(listOf("Up"), metrics["swipeDirections"])
        assertEquals(2, (metrics["gestureTimeline"] as List<*>).size)
        assertEquals(1, events("Button Click").size)
    }

    @Test
    fun aGestureWithinTheTouchSlopIsATapAndOnePastItASwipe() {
        val activity = track()
        val slop = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()
        // A move of exactly the slop is still a tap, because a distance equal to the slop is not a
        // swipe; one pixel more gives a Right swipe. Counts accumulate, so tapCount stays 1.
        gesture(activity, 10f, 300f, 10f + slop, 300f)
        assertEquals(1, metrics(activity)["tapCount"])
        gesture(activity, 10f, 300f, 11f + slop, 300f)
        assertEquals(1, metrics(activity)["swipeCount"])
        assertEquals(listOf("Right"), metrics(activity)["swipeDirections"])
    }
}
