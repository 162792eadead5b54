package ai.norvaza.behaviour

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * Automatically hooks every EditText in any Activity (when resumed)
 * so that KeystrokeMetrics.onKey() is called on creation/deletion.
 */
object InputWatcher : Application.ActivityLifecycleCallbacks {

    /** Find the content root ViewGroup of an activity. */
    private fun findRoot(activity: Activity): ViewGroup =
        activity.window.decorView.findViewById(android.R.id.content)

    /** Walk view tree and attach listeners to EditText instances. */
    private fun attachTextWatchers(view: View) {
        // The search starts at android.R.id.content, so views outside the content area are never
        // hooked.
        if (view is EditText) {
            attachWatcher(view)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) attachTextWatchers(view.getChildAt(i))
        }
    }

    private fun attachWatcher(input: EditText) {
        // The tag stops repeated resumes from stacking watchers on one field. Keyed tags must use
        // a resource id, otherwise setTag throws.
        if (input.getTag(R.id.keystroke_tag) != null) return          // already hooked
        input.setTag(R.id.keystroke_tag, true)                        // use resource id

        // lastValue is per field, captured by this watcher only.
        var lastValue = ""
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // This snapshot before the change is what onTextChanged compares lengths against.
                lastValue = s?.toString() ?: ""
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val newValue = s?.toString() ?: ""
                val now = System.currentTimeMillis()

                // Only lengths are compared: "abc" to "ab" counts as a deletion, while replacing
                // "ab" with "xy" is equal length and reports nothing.
                when {
                    lastValue.length > newValue.length -> KeystrokeMetrics.onKey(now, true)  // deletion
                    newValue.length > lastValue.length  -> KeystrokeMetrics.onKey(now, false) // addition
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /** Registers these lifecycle callbacks on the application. */
    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(this)
    }

    // Hook into the activity's UI every time it is resumed.
    override fun onActivityResumed(activity: Activity) {
        // This runs on every resume, and the tag check makes repeats cheap. Fields added after
        // resume are hooked only at the next resume.
        attachTextWatchers(findRoot(activity))
    }

    // Unused lifecycle callbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
