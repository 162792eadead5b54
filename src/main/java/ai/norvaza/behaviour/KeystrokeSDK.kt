/*
 * Registers InputWatcher on the application and returns KeystrokeMetrics' summary with
 * InputTracker's keystroke list added under "keystrokes". It also resets both stores together.
 */
package ai.norvaza.behaviour

import android.app.Application

/**
 * Keystroke capture: InputWatcher hooks the fields of every resumed activity, and getData joins
 * KeystrokeMetrics' summary with InputTracker's keystroke list.
 */
object KeystrokeSDK {

    fun init(app: Application) {
        InputWatcher.register(app)
    }

    fun getData(): Map<String, Any> =
        KeystrokeMetrics.getSummary() + ("keystrokes" to InputTracker.getData())

    fun reset() {
        KeystrokeMetrics.reset()
        InputTracker.keystrokes.clear()
    }
}
