/*
 * Drives ExampleActivity as a user would, under Robolectric. BehaviourServerStub answers the SDK's
 * requests, and the main looper is advanced by hand so that both queued work and time move
 * forward. A connected network is faked. After typing, one tap and three scrolls, the test asks
 * SenseBehaviour for the report and polls until either listener callback fires. It then prints the
 * outcome and fails only if a failure message arrived.
 */
package ai.norvaza.behaviour.example

import ai.norvaza.behaviour.SenseBehaviour
import ai.norvaza.behaviour.SenseBehaviourListener
import ai.norvaza.behaviour.stubs.BehaviourServerStub
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Runs ExampleActivity under Robolectric against the stand-in server, doing the host's and the user's part. */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {

    @Test
    fun run() {
        val server = BehaviourServerStub().apply { start() }
        val looper = shadowOf(Looper.getMainLooper())
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the INTERNET capability, so the report is sent rather than
        // handled as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        // The user types a name, taps Continue, then scrolls the list.
        "Ada".forEach { activity.nameField.append(it.toString()); looper.idleFor(Duration.ofMillis(180)) }
        val loc = IntArray(2).also { activity.continueButton.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            // The event goes to the decor view, so the point is 20 and 10 pixels past the button's
            // top-left corner in window coordinates, which lands inside the button.
            val event = MotionEvent.obtain(now, now, action, loc[0] + 20f, loc[1] + 10f, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            looper.idleFor(Duration.ofMillis(90))
        }
        for (y in listOf(100, 600, 1500)) {
            activity.list.scrollTo(0, y)
            // Robolectric draws no frames: dispatch what a frame after a scroll dispatches
            ReflectionHelpers.callInstanceMethod<Unit>(activity.list.viewTreeObserver, "dispatchOnScrollChanged")
            looper.idleFor(Duration.ofMillis(400))
        }

        var result: String? = null
        var failure: String? = null
        SenseBehaviour.getBehaviourData(activity, object : SenseBehaviourListener {
            override fun onSuccessBehaviour(data: String) { result = data }
            override fun onFailureBehaviour(message: String) { failure = message }
        })
        // Keeps idling the main looper, which the SDK waits on from another thread, until one
        // callback has set its variable; the short sleep gives that thread time to run.
        while (result == null && failure == null) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        println("onSuccessBehaviour: $result")
        failure?.let { println("onFailureBehaviour: $it") }
        // Shutting the server down before the assertion frees its port even when the assertion
        // then fails the test.
        server.server.shutdown()
        assertNull(failure)
    }
}
