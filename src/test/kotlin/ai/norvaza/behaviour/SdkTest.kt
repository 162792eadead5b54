/*
 * Shared test setup. TrackedActivity is a minimal host screen, and Backend starts
 * BehaviourServerStub lazily on first use. SdkTest resets the SDK before each test and offers
 * helpers to start tracking, advance the main looper, inject touches, read the session log by
 * event type and switch the network on or off.
 */
package ai.norvaza.behaviour

import ai.norvaza.behaviour.stubs.BehaviourServerStub
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** An app screen with a field, a button and a scrollable area, built in code. */
class TrackedActivity : Activity() {
    lateinit var field: EditText
    lateinit var button: Button
    lateinit var scroll: ScrollView
    /**
     * Counts runs of the app's own click handler, so tests can show that the SDK's hooks leave it
     * working.
     */
    var clicks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        field = EditText(this).apply { hint = "Name" }
        button = Button(this).apply { text = "Send"; setOnClickListener { clicks++ } }
        // The 10 000-pixel minimum height makes the content far taller than the view, so scrollTo
        // calls as far as 4100 are not clamped.
        scroll = ScrollView(this).apply { addView(View(context).apply { minimumHeight = 10_000 }) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(button)
            // MATCH_PARENT width and zero height with weight 1 let the scroll view fill what the
            // field and the button leave.
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        })
    }
}

/** The stand-in server, started once: RetrofitClientBehaviour reads its address once. */
object Backend {
    val stub by lazy { BehaviourServerStub().apply { start() } }
}

@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetSdk() {
        // SDK state lives in objects that outlive a single test, so each test starts with empty
        // data and rotation tracking stopped.
        SenseBehaviour.clearAllData()
        RotationTracker.stop()
    }

    /** initSDK, then an activity created and resumed, then startTracking, as an app does it. */
    fun track(config: SenseBehaviourConfig = SenseBehaviourConfig(apiKey = "key-1", sense_id = "S-1")): TrackedActivity {
        SenseBehaviour.initSDK(app, config)
        val activity = Robolectric.buildActivity(TrackedActivity::class.java).setup().get()
        SenseBehaviour.startTracking(activity)
        idle()
        return activity
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until done() holds; the SDK waits on it off the main thread. */
    fun idleUntil(done: () -> Boolean) {
        // The 20-second limit turns a callback that never comes into a failed assertion instead of
        // a hung test.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle(100)
            Thread.sleep(5)
        }
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, and x and y are in the coordinates of the view
        // the event is dispatched to.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun events(type: String): List<JSONObject> = EventLogger.getAll().filter { it.getString("et") == type }

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Without the INTERNET capability the active network counts as having no connection.
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
