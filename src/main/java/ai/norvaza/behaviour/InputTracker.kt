/*
 * Logs the class of each character typed into EditText fields, but never the character itself.
 * attachAll walks the activity's view tree, and attach adds a TextWatcher to each EditText. For
 * every inserted character, the watcher sends a Character Input event to EventLogger and appends a
 * matching map to keystrokes. addTextChangedListener adds a watcher and does not replace one, so
 * each call to attach on the same field adds another watcher.
 */
package ai.norvaza.behaviour

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

object InputTracker {
    /**
     * This list is not synchronized. The text-change callback writes to it and getData copies it.
     */
    internal val keystrokes = mutableListOf<Map<String, Any>>()

    private fun safeFloat(value: Float): Float {
        return if (value.isInfinite() || value.isNaN()) 0f else value
    }

    // Traverse all views and attach to any EditText
    private fun traverse(view: View?, context: Context) {
        view ?: return

        if (view is EditText) {
            attach(view, context)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                traverse(view.getChildAt(i), context)
            }
        }
    }

    // Attach TextWatcher to individual EditText
    fun attach(editText: EditText, context: Context) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count is the number of characters inserted at start, so pure deletions have
                // count 0 and log nothing. Pasting "Ab1" gives count 3 and three events: Uppercase
                // Letter, Lowercase Letter, Digit.
                if (count > 0 && s != null) {
                    val input = s.subSequence(start, start + count).toString()
                    val location = IntArray(2)
                    // The coordinates are the field's top-left corner on screen, not a touch
                    // point, so every character in one field shares the same x and y.
                    editText.getLocationOnScreen(location)

                    for (char in input) {
                        // Spaces, punctuation and letters without case all fall through to Symbol.
                        val type = when {
                            char.isUpperCase() -> "Uppercase Letter"
                            char.isLowerCase() -> "Lowercase Letter"
                            char.isDigit() -> "Digit"
                            else -> "Symbol"
                        }

                        val log = "Character: $type, Element: Input field - ${editText.hint ?: ""}"

                        EventLogger.log(
                            InteractionEvent(
                                timestamp = System.currentTimeMillis(),
                                eventType = "Character Input",
                                x = safeFloat(location[0].toFloat()),
                                y = safeFloat(location[1].toFloat()),
                                element = "Input field - ${editText.hint ?: ""}",
                                extra = log
                            ),
                            context
                        )

                        // The timestamp is read again here, so it can differ slightly from the
                        // logged event's. el holds the bare hint without the "Input field - "
                        // prefix.
                        keystrokes.add(mapOf(
                            "ts" to System.currentTimeMillis(),
                            "et" to type,
                            "el" to (editText.hint ?: ""),
                            "x" to safeFloat(location[0].toFloat()),
                            "y" to safeFloat(location[1].toFloat()),
                            "extra" to log
                        ))
                    }
                }
            }
        })
    }
    /**
     * Returns a copy, so callers can iterate it while typing keeps appending.
     */
    fun getData(): List<Map<String, Any>> = keystrokes.toList()

    // Attach to every EditText in the activity's view tree
    fun attachAll(activity: Activity) {
        val root = activity.window.decorView.rootView
        traverse(root, activity)
    }
}
