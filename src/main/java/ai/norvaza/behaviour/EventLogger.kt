/*
 * Collects interaction events as compact JSON objects in a process-wide in-memory list, with
 * nothing written to storage. log maps each InteractionEvent to short keys (ts, et, x, y, el,
 * optional extra) and appends it. getAll returns a snapshot copy, while drain copies and empties
 * the list under one lock, so no event added between copy and clear is lost. The screen size
 * helpers read the default display's metrics.
 */
package ai.norvaza.behaviour

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import java.util.Collections
import org.json.JSONObject

object EventLogger {
    /**
     * A synchronized wrapper, so single add and clear calls are thread-safe, while getAll and
     * drain lock the list itself to copy it.
     */
    private val inMemoryEvents: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    @Synchronized
    fun log(event: InteractionEvent, context: Context) {
        val eventJson = JSONObject().apply {
            put("ts", event.timestamp)
            put("et", event.eventType)
            put("x", event.x)
            put("y", event.y)
            put("el", event.element)
            // The extra key appears only for events that carry it, such as character input events
            // from InputTracker.
            if (event.extra != null) {
                put("extra", event.extra)
            }
        }

        // Only store in-memory
        inMemoryEvents.add(eventJson)
    }

    fun getAll(): List<JSONObject> = synchronized(inMemoryEvents) {
        inMemoryEvents.toList()
    }

    @Suppress("DEPRECATION")
    internal fun getScreenWidth(activity: Activity): Int {
        return try {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        } catch (e: Exception) {
            // A failed lookup yields 0 instead of an exception, and the height helper does the
            // same.
            0
        }
    }

    @Suppress("DEPRECATION")
    internal fun getScreenHeight(activity: Activity): Int {
        return try {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.heightPixels
        } catch (e: Exception) {
            0
        }
    }

    fun clear() {
        inMemoryEvents.clear()
    }
    fun drain(): List<JSONObject> = synchronized(inMemoryEvents) {
        if (inMemoryEvents.isNotEmpty()) {
            val copy = inMemoryEvents.toList()
            inMemoryEvents.clear()
            copy
        } else {
            emptyList()
        }
    }

}
