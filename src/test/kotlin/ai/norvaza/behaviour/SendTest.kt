/*
 * Tests the reporting path against BehaviourServerStub. A report is encrypted, sent with the
 * expected headers and answered with a decrypted summary. Errors and missing ids come back as
 * failure messages, and offline requests wait in SharedPreferences until a flush while online.
 * Encrypt and decrypt round-trip, and decrypt rejects altered ciphertext. Backend's server is
 * shared by all tests, so each test first drains the recorded requests and empties the offline
 * queue.
 */
package ai.norvaza.behaviour

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class SendTest : SdkTest() {

    private class Outcome : SenseBehaviourListener {
        /**
         * Volatile because the SDK may call the listener from another thread while idleUntil polls
         * done.
         */
        @Volatile var success: String? = null
        @Volatile var failure: String? = null
        val done get() = success != null || failure != null
        override fun onSuccessBehaviour(data: String) { success = data }
        override fun onFailureBehaviour(message: String) { failure = message }
    }

    private val server get() = Backend.stub.server
    private fun queued() = app.getSharedPreferences("behaviour_sdk_queue", Context.MODE_PRIVATE)
        .getStringSet("behaviour_queued_requests", emptySet())!!

    private fun send(config: SenseBehaviourConfig): Outcome {
        SenseBehaviour.initSDK(app, config)
        return Outcome().also { SenseBehaviour.getBehaviourData(app, it); idleUntil { it.done } }
    }

    @Before
    fun emptyServerAndQueue() {
        // A zero timeout returns null as soon as no recorded request is left, so the later
        // takeRequest sees this test's request.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        app.getSharedPreferences("behaviour_sdk_queue", Context.MODE_PRIVATE).edit().clear().commit()
        setOnline(true)
    }

    @Test
    fun behaviourDataIsSentEncryptedAndTheServersAnswerDecrypted() {
        val activity = track(SenseBehaviourConfig(apiKey = "key-1", sense_id = "S-1", metaInfo = mapOf("app" to "demo")))
        activity.field.append("hi")
        val outcome = Outcome().also { SenseBehaviour.getBehaviourData(activity, it); idleUntil { it.done } }

        assertNull(outcome.failure)
        // The server's summary counts entries in the payload: two keystroke entries for "hi", two
        // session events, and metaInfo passed through unchanged.
        val result = JSONObject(outcome.success!!)
        assertEquals("S-1", result.getString("sense_id"))
        assertEquals(2, result.getInt("keystrokes"))
        assertEquals(2, result.getInt("sessionEvents"))
        assertEquals("demo", result.getJSONObject("metaInfo").getString("app"))
        val request = server.takeRequest()
        assertEquals("sdk", request.getHeader("platform"))
        assertEquals("android", request.getHeader("type"))
        // An empty session log after success shows that sending drained it.
        assertEquals(emptyList<Any>(), EventLogger.getAll())

        // A later report, with tracking not started again, still has the touches made since
        touch(activity.window.decorView, MotionEvent.ACTION_DOWN, 10f, 300f)
        touch(activity.window.decorView, MotionEvent.ACTION_UP, 10f, 300f)
        // The server adds up tapCount and swipeCount over all activities, so 1 here is the single
        // tap above.
        val second = Outcome().also { SenseBehaviour.getBehaviourData(activity, it); idleUntil { it.done } }
        assertEquals(1, JSONObject(second.success!!).getInt("touchGestures"))
    }

    @Test
    fun serverErrorsAndMissingIdsReachTheListenerAsMessages() {
        // A blank apiKey gets past the SDK and reaches the server, whose 401 message arrives as
        // the failure.
        assertEquals("Invalid API key", send(SenseBehaviourConfig(apiKey = " ", reference_id = "R-1")).failure)
        assertEquals(1, server.requestCount)

        val outcome = Outcome()
        SenseBehaviour.initSDK(app, SenseBehaviourConfig(apiKey = "key-1"))
        SenseBehaviour.getBehaviourData(app, outcome)
        // This is checked right after the call with no idling, so the failure is delivered
        // synchronously and the request count shows nothing was sent.
        assertEquals("Sense ID or Reference ID must be mandatory", outcome.failure)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun offlineRequestsAreQueuedKeptWhileOfflineAndSentOnceOnline() {
        setOnline(false)
        val before = server.requestCount
        // Offline, the request fails and is stored as one entry in the queue's string set.
        assertNotNull(send(SenseBehaviourConfig(apiKey = "key-1", sense_id = "S-2")).failure)
        assertEquals(1, queued().size)

        val flush = Outcome()
        SenseBehaviour.Companion.ApiQueueManager.flushQueue(app, flush)
        assertEquals("No Network \u2192 saved offline", flush.failure)
        assertEquals(1, queued().size)
        assertEquals(before, server.requestCount)
        // Below API 23 a flush keeps the queue
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is changed through reflection and restored in finally, so later tests see the
        // real level even if the flush throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        try {
            SenseBehaviour.Companion.ApiQueueManager.flushQueue(app, Outcome())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(1, queued().size)

        setOnline(true)
        val online = Outcome()
        SenseBehaviour.Companion.ApiQueueManager.flushQueue(app, online)
        idleUntil { online.done }
        // Unlike getBehaviourData's result, the flush's success string is still encrypted, and the
        // server's summary sits under data.
        assertEquals("S-2", JSONObject(SenseBehaviour.decrypt(online.success!!)).getJSONObject("data").getString("sense_id"))
        assertEquals(0, queued().size)
    }

    @Test
    fun encryptedTextDecryptsAndTamperedTextFails() {
        val cipherText = SenseBehaviour.encrypt("{\"a\":1}", SenseBehaviour.keyBytes)
        assertEquals("{\"a\":1}", SenseBehaviour.decrypt(cipherText))
        val bytes = android.util.Base64.decode(cipherText, android.util.Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
        val tampered = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        // decrypt must throw on the altered text rather than return changed plaintext.
        assertTrue(runCatching { SenseBehaviour.decrypt(tampered) }.isFailure)
    }
}
