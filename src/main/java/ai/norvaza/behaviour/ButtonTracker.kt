package ai.norvaza.behaviour

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button

/**
 * Logs press‑down, press‑up, and click events for every Button.
 */
object ButtonTracker {

    /** Traverse and attach listeners to all Buttons in the tree. */
    private fun traverseViews(view: View?) {
        view ?: return
        if (view is Button) {
            attach(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                traverseViews(view.getChildAt(i))
            }
        }
    }

    /**
     * The touch listener never calls performClick itself. The click still happens because the
     * listener returns false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun attach(button: Button) {
        val ctx = button.context

        // Touch listener logs Touch Down & Touch Up
        button.setOnTouchListener { v, event ->
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            // event.x/y are relative to the button, so adding its on-screen origin gives screen
            // coordinates: a button at (100, 400) touched at (12.5, 8) logs (112.5, 408).
            val screenX = loc[0] + event.x
            val screenY = loc[1] + event.y

            // Only down and up are logged. Move, cancel and any other action fall through and are
            // not recorded.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val e = InteractionEvent(
                        timestamp = System.currentTimeMillis(),
                        eventType = "Touch Down",
                        x = screenX,
                        y = screenY,
                        element = "Button - ${button.text}"
                    )
                    EventLogger.log(e, ctx)
                }
                MotionEvent.ACTION_UP -> {
                    val e = InteractionEvent(
                        timestamp = System.currentTimeMillis(),
                        eventType = "Touch Up",
                        x = screenX,
                        y = screenY,
                        element = "Button - ${button.text}"
                    )
                    EventLogger.log(e, ctx)
                }
            }
            // Return false so normal click listener still fires
            false
        }

        // Every performClick sends TYPE_VIEW_CLICKED through the delegate, which logs a Click event
        // (no coordinates) and leaves the app's own click listener in place
        button.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)
                if (eventType != AccessibilityEvent.TYPE_VIEW_CLICKED) return
                val e = InteractionEvent(
                    timestamp = System.currentTimeMillis(),
                    eventType = "Button Click",
                    x = null,
                    y = null,
                    element = "Button - ${button.text}"
                )
                EventLogger.log(e, ctx)
            }
        }
    }

    /** Walk from the activity’s decorView root and attach to all Buttons. */
    fun attachAll(activity: Activity) {
        // Only Buttons present now are reached, so call again after the layout changes. The touch
        // listener and the delegate replace earlier ones, so repeat calls do not add duplicates.
        val root: View = activity.window.decorView.rootView
        traverseViews(root)
    }
}
