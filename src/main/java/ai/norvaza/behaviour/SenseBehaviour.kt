/*
 * Gathers user-behaviour signals on Android and sends them to a server as one encrypted payload.
 * The signals are touches, keystrokes, scrolling, input and button activity, and a one-second
 * sample of tilt, gyroscope and proximity sensors. Callers run initSDK first to store the config
 * on the single instance, then startTracking for each activity to attach trackers, then
 * getBehaviourData to build, encrypt and post the payload on a background thread. The companion
 * object holds the shared state: the instance, the scroll tracker, the per-activity touch trackers
 * and the listener. clearAllData resets that state after every server reply. Payloads that cannot
 * be sent are kept in SharedPreferences until flushQueue resends them.
 */
package ai.norvaza.behaviour

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.google.gson.Gson

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * The constructor is private. initSDK creates the only instance and stores it in the companion's
 * instance field, and the instance exists only to carry initData.
 */
class SenseBehaviour private constructor(val context: Context) {

    /**
     * Maps each tracked Activity to its touch tracker. The map holds the activities until
     * clearAllData empties it. getBehaviourData merges every tracker's touchData with putAll, so
     * when two trackers share a key, the later tracker's value wins.
     */
    object ActivityTrackers {
        val touchTrackers = mutableMapOf<Activity, TouchscreenTracker>()
    }

    companion object {

        /**
         * The request body is one field holding the Base64 ciphertext. The response is also one
         * string field, which getBehaviourData decrypts.
         */
        interface ApiService {
            @Headers(
                "Content-Type: application/json", // Specify JSON content type
                "platform: sdk",                 // Custom header: Platform is SDK
                "type: android"                      // Custom header: Type is Android
            )
            @POST("behaviour/sdk")
            fun behaviourAPI(@Body requestData: BehaviourRequest): Call<BehaviourApiResponse>
        }

        data class BehaviourRequest(
            val data: String,
        )

        data class BehaviourApiResponse(
            val data: String
        )

        /**
         * NativeKeysSDK supplies the key as a JSON array of strings, which are concatenated and
         * UTF-8 encoded. copyOf(32) then truncates or pads the bytes so the key is always exactly
         * 32 bytes. This runs when the companion object is first initialized.
         */
        val keyString: String = getSecretKey().joinToString("")
        val keyBytes: ByteArray = keyString.toByteArray(Charsets.UTF_8).copyOf(32) // 32 bytes for AES-256

        /**
         * The nonce is built the same way and forced to exactly 12 bytes. It is computed once and
         * used by every encrypt and decrypt call.
         */
        val ivString: String = getIv().joinToString("")
        val ivBytes: ByteArray = ivString.toByteArray(Charsets.UTF_8).copyOf(12) // 12 bytes for GCM IV

        /**
         * Stores cookies in memory only, keyed by host name. Each response replaces that host's
         * whole list instead of merging with it, and nothing expires entries, so cookies last as
         * long as the process.
         */
        class MemoryCookieJar : CookieJar {
            private val cookieStore: MutableMap<String, List<Cookie>> = ConcurrentHashMap()

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                cookieStore[url.host] = cookies
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return cookieStore[url.host] ?: emptyList()
            }
        }

        /**
         * Builds one OkHttp client and one Retrofit service for the whole process. The base URL is
         * read from NativeKeysSDK when this object is first touched.
         */
        object RetrofitClientBehaviour {
            private val baseUrl = NativeKeysSDK.apiLiveUrl
            private val cookieJar = MemoryCookieJar()
            private val headerInterceptor: Interceptor = Interceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                chain.proceed(requestBuilder.build())
            }
            private val client: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .cookieJar(cookieJar)
                .build()

            /**
             * The Retrofit service is built lazily, on the first sendNow call.
             */
            internal val instanceApi: ApiService by lazy {
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
            }
        }

        /**
         * The offline queue is a string set in private SharedPreferences. Each entry is the Base64
         * ciphertext of one payload, and payloads with identical text are stored only once.
         */
        object ApiQueueManager {
            private const val PREFS_NAME = "behaviour_sdk_queue"
            private const val KEY_QUEUE = "behaviour_queued_requests"

            internal fun saveToQueue(context: Context, data: BehaviourRequest) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // The copy matters because Android forbids modifying the set returned by
                // getStringSet.
                val set = prefs.getStringSet(KEY_QUEUE, mutableSetOf())?.toMutableSet()
                    ?: mutableSetOf()
                set.add(data.data)
                prefs.edit().putStringSet(KEY_QUEUE, set).apply()
            }

            private fun loadQueue(context: Context): MutableList<BehaviourRequest> {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val set = prefs.getStringSet(KEY_QUEUE, emptySet()) ?: emptySet()
                return set.map { BehaviourRequest(it) }.toMutableList()
            }

            private fun clearQueue(context: Context) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().remove(KEY_QUEUE).apply()
            }

            /**
             * Only transport failures put the payload back in the queue. A non-2xx reply goes to
             * the listener with the raw error body text and is dropped. A successful reply with no
             * body passes the string "null" on.
             */
            private fun sendNow(
                context: Context,
                data: BehaviourRequest,
                listener: SenseBehaviourListener
            ) {
                val apiService = RetrofitClientBehaviour.instanceApi
                apiService.behaviourAPI(data).enqueue(object : Callback<BehaviourApiResponse> {
                    override fun onResponse(
                        call: Call<BehaviourApiResponse>,
                        response: Response<BehaviourApiResponse>
                    ) {
                        if (response.isSuccessful) {
                            listener.onSuccessBehaviour(response.body()?.data.toString())
                        } else {
                            listener.onFailureBehaviour(response.errorBody()?.string().toString())
                        }
                    }

                    override fun onFailure(call: Call<BehaviourApiResponse>, t: Throwable) {
                        saveToQueue(context, data)
                        listener.onFailureBehaviour(t.message ?: "Unknown error")
                    }
                })
            }

            /**
             * Decides once, up front, whether to send or store. If there is no network, the
             * payload is saved and the listener is told right away.
             */
            fun sendOrQueue(
                context: Context,
                data: BehaviourRequest,
                listener: SenseBehaviourListener
            ) {
                if (isNetworkAvailable(context)) {
                    sendNow(context, data, listener)
                } else {
                    saveToQueue(context, data)
                    listener.onFailureBehaviour("No Network \u2192 saved offline")
                }
            }

            /**
             * The stored set is cleared before anything is resent, so each entry leaves the queue
             * exactly once. Entries that fail again are added back through sendOrQueue or through
             * sendNow's onFailure. The listener is called once per entry. Below API 23 every entry
             * goes straight back into the queue.
             */
            fun flushQueue(context: Context, listener: SenseBehaviourListener) {
                val queue = loadQueue(context)
                if (queue.isEmpty()) return
                clearQueue(context)

                queue.forEach { data ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sendOrQueue(context, data, listener)
                    } else {
                        saveToQueue(context, data)
                    }
                }
            }

            /**
             * Below API 23 this always reports no network, so on those versions every payload is
             * queued. From API 23 it checks that the active network has the internet capability.
             */
            @SuppressLint("MissingPermission")
            fun isNetworkAvailable(context: Context): Boolean {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = cm.activeNetwork ?: return false
                    val caps = cm.getNetworkCapabilities(network) ?: return false
                    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
                return false
            }
        }

        private var behaviourListener: SenseBehaviourListener? = null

        /**
         * Runs after every server reply, success or failure. The scroll tracker is reset but kept.
         * Touch trackers are dropped, but the window callbacks installed by startTracking stay in
         * place, and their getOrPut creates a fresh tracker on the next touch.
         */
        internal fun clearAllData() {
            KeystrokeSDK.reset()
            scrollTracker?.reset()
            ActivityTrackers.touchTrackers.clear()
            behaviourListener = null
            EventLogger.clear()
        }

        private var instance: SenseBehaviour? = null
        internal var scrollTracker: ScrollMetricsTracker? = null

        // Falls back to the given root when no scrollable descendant is found
        private fun findScrollableView(root: ViewGroup): View {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if (child.canScrollVertically(1) || child.canScrollVertically(-1)) {
                    return child
                }
                if (child is ViewGroup) {
                    val nested = findScrollableView(child)
                    if (nested != root) return nested
                }
            }
            return root
        }

        /**
         * Searches depth-first in child index order and returns the first descendant that can
         * scroll up or down. Returns null if there is none. The receiver itself is never tested.
         */
        fun ViewGroup.findScrollableChild(): View? {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.canScrollVertically(1) || child.canScrollVertically(-1)) {
                    return child
                }
                if (child is ViewGroup) {
                    val nested = child.findScrollableChild()
                    if (nested != null) return nested
                }
            }
            return null
        }

        // Returns null when the body is missing or cannot be parsed
        private fun parseError(errorBody: ResponseBody?): BehaviourApiResponse? {
            if (errorBody != null) {
                try {
                    return Gson().fromJson(errorBody.string(), BehaviourApiResponse::class.java)
                } catch (e: Exception) {
                }
            }
            return null
        }

        /**
         * The first call fixes the instance and the context it holds, and later calls only replace
         * the config and clear the event log. KeystrokeSDK is initialized again on each call where
         * inputs are enabled. The cast requires applicationContext to be an Application.
         */
        fun initSDK(context: Context, initData: SenseBehaviourConfig) {
            if (instance == null) {
                instance = SenseBehaviour(context)
            }

            instance?.apply {
                this.initData = initData
                EventLogger.clear()

                if (isEnabled("enableInputs")) {
                    KeystrokeSDK.init(context.applicationContext as Application)
                }
            }
        }

        /**
         * Call this after initSDK. With no instance, isEnabled sees null and treats every flag as
         * enabled. Each call replaces the scroll tracker, so only the activity started most
         * recently has its scrolling measured. Each call also wraps the window callback again, so
         * calling it twice for one activity records every touch twice.
         */
        fun startTracking(activity: Activity) {
            RotationTracker.start(activity)
            val contentView =
                activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            scrollTracker = ScrollMetricsTracker(contentView)

            if (isEnabled("enableTouches")) {
                val touchTracker = TouchscreenTracker(activity)
                ActivityTrackers.touchTrackers[activity] = touchTracker

                val window = activity.window
                val originalCallback = window.callback

                // Kotlin delegation forwards every other Window.Callback method to the original.
                // Only dispatchTouchEvent is intercepted, and the event is still passed on, so the
                // activity behaves as before.
                window.callback = object : Window.Callback by originalCallback {
                    override fun dispatchTouchEvent(e: MotionEvent?): Boolean {
                        // getOrPut recreates the tracker if clearAllData removed it after this
                        // wrapper was installed.
                        e?.let { ActivityTrackers.touchTrackers.getOrPut(activity) { TouchscreenTracker(activity) }.onTouchEvent(it) }
                        return originalCallback.dispatchTouchEvent(e)
                    }
                }
            }
            if (isEnabled("enableInputs")) InputTracker.attachAll(activity)
            if (isEnabled("enableButtons")) ButtonTracker.attachAll(activity)
        }

        // The config's optional switches; a missing one counts as true.
        private fun isEnabled(flag: String): Boolean = instance?.initData?.optional?.get(flag) != false

        /**
         * Screen size and touch data are taken on the caller's thread, and the rest runs on a new
         * thread. The new thread is needed because getOrientationData blocks for about a second
         * waiting on the main looper. If this ran on the main thread, that wait would never end.
         */
        fun getBehaviourData(context: Context, listener: SenseBehaviourListener) {
            try {
                val displayMetrics = context.resources.displayMetrics
                val screenWidth = displayMetrics.widthPixels
                val screenHeight = displayMetrics.heightPixels

               behaviourListener = listener

                val allTouchData = mutableMapOf<Any, Any>()
                for (tracker in ActivityTrackers.touchTrackers.values) {
                    allTouchData.putAll(tracker.touchData)
                }

                val apiKey = instance?.initData?.apiKey
                val sense_id = instance?.initData?.sense_id
                val reference_id = instance?.initData?.reference_id

                // At least one of the two IDs must be non-blank. Otherwise the call fails
                // synchronously, and nothing is sent or cleared.
                if (sense_id.isNullOrBlank() && reference_id.isNullOrBlank()) {
                    listener.onFailureBehaviour("Sense ID or Reference ID must be mandatory")
                    return // explicit return
                }

                // Run everything on a background thread
                Thread {
                    // These keys form the payload sent to the server. Nested maps and lists are
                    // turned into JSON by JSONObject below.
                    val resultMap = mapOf(
                        "sense_id" to sense_id,
                        "reference_id" to reference_id,

                        "session" to EventLogger.getAll(),
                        "keyStrokeMetrics" to KeystrokeSDK.getData(),
                        "orientationMetrics" to getOrientationData(context),
                        "touchScreenMetrics" to allTouchData,
                        "scrollMetrics" to (scrollTracker?.getScrollData() ?: scrollTracker?.emptyData()),
                        "apiKey" to apiKey,
                        "metaInfo" to instance?.initData?.metaInfo,
                        "platform" to "android",
                        "device" to mapOf(
                            "screen" to mapOf(
                                "width" to screenWidth,
                                "height" to screenHeight
                            )
                        )
                    )

                    val json = JSONObject(resultMap).toString()
                    // This uses the same companion keyBytes that decrypt uses for the reply.
                    val encryptedData = encrypt(json, keyBytes)

                    val request = BehaviourRequest(data=encryptedData)
                    // This wrapping listener decrypts the server's answer before passing it on.
                    // Both of its outcomes end with clearAllData, so tracking starts fresh for the
                    // next session.
                    ApiQueueManager.sendOrQueue(context, request, object : SenseBehaviourListener {
                            override fun onSuccessBehaviour(data: String) {
                                val decryptedData = decrypt(data)
                                val jsonRes = JSONObject(decryptedData)
                                // The decrypted reply's "data" field holds a JSON object, which is
                                // parsed a second time. The caller receives only that inner
                                // object.
                                val jsonResobj = JSONObject(jsonRes.get("data").toString())
                                listener.onSuccessBehaviour(jsonResobj.toString())
                                clearAllData()
                            }

                            override fun onFailureBehaviour(errorMessage: String) {
                                try {
                                    // This expects the error text to be JSON carrying an encrypted
                                    // "data" field. Plain texts, such as the offline notice or a
                                    // transport error message, make JSONObject throw. The caller
                                    // then gets "Error occurred:" with the parser's message, and
                                    // data is cleared even though the payload was queued.
                                    val data = JSONObject(errorMessage).get("data")
                                    val decryptedError = decrypt(data.toString())
                                    val messageObject = JSONObject(decryptedError)
                                    val message = messageObject.optString("message", "Network Error")
                                    listener.onFailureBehaviour(message)
                                    clearAllData()
                                }catch (e:Exception){
                                    listener.onFailureBehaviour("Error occurred: ${e.message}")
                                    clearAllData()
                                }
                            }
                        })
                }.start()

            } catch (e: Exception) {
                // This catch covers only the synchronous part. Exceptions inside the background
                // thread do not reach it.
                listener.onFailureBehaviour(e.message ?: "Unknown error")
            }
        }

        /**
         * Reads the system-wide configuration, not an activity's. Configuration does not tell the
         * two landscape directions apart, so every landscape state is reported as "Landscape
         * Left".
         */
        fun getOrientationMode(): String {
            val orientation = Resources.getSystem().configuration.orientation
            return when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "Portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "Landscape Left"
                else -> "Unknown"
            }
        }

        /**
         * Trims characters at or below space from both ends and turns null into "". Example: "  ab
         * \n" moves start to 2 and end from 5 down to 3, giving "ab". For "   ", start runs to 3
         * past end 2, and subSequence(3, 3) gives "".
         */
        private fun clearNull(value: String?): String {
            if (value == null) return ""

            var start = 0
            var end = value.length - 1
            var startFound = false

            while (start <= end) {
                if (!startFound) {
                    if (value[start] > ' ') {
                        startFound = true
                    } else {
                        start++
                    }
                } else {
                    if (value[end] > ' ') {
                        break
                    }
                    end--
                }
            }
            return value.subSequence(start, end + 1).toString()
        }

        /**
         * Blocks the calling thread for one second while the sensor helpers record. Each axis is
         * averaged, and an empty timeline averages to 0. Calling this on the main thread never
         * returns, because the stop runnable is posted to that same looper.
         */
        fun getOrientationData(context: Context): Map<String, Any> {
            fun avg(list: List<Float>) = if (list.isNotEmpty()) list.sum() / list.size else 0f

            val latch = CountDownLatch(1)

            val proximityHelper = ProximitySensorHelper(context)
            val tiltHelper = TiltSensorHelper(context)
            val gyroHelper = GyroscopeHelper(context)

            // Start listening
            proximityHelper.startListening()
            tiltHelper.startListening()
            gyroHelper.startListening()

            // The one-second delay is the sampling window. Stopping the listeners before countDown
            // means the timelines are read only after recording ends.
            Handler(Looper.getMainLooper()).postDelayed({
                proximityHelper.stopListening()
                tiltHelper.stopListening()
                gyroHelper.stopListening()
                latch.countDown()
            }, 1000)

            latch.await()

            // The !! assumes every tilt and gyroscope entry has x, y and z keys. A missing key
            // throws on the background thread.
            val tiltX = tiltHelper.tiltTimeline.map { it["x"]!! }
            val tiltY = tiltHelper.tiltTimeline.map { it["y"]!! }
            val tiltZ = tiltHelper.tiltTimeline.map { it["z"]!! }
            val gyroX = gyroHelper.gyroTimeline.map { it["x"]!! }
            val gyroY = gyroHelper.gyroTimeline.map { it["y"]!! }
            val gyroZ = gyroHelper.gyroTimeline.map { it["z"]!! }
            val proximity = proximityHelper.proximityTimeline

            val avgTiltX = avg(tiltX)
            val avgTiltY = avg(tiltY)
            val avgTiltZ = avg(tiltZ)
            val avgGyroX = avg(gyroX)
            val avgGyroY = avg(gyroY)
            val avgGyroZ = avg(gyroZ)
            val avgProximity = avg(proximity)

            // Fixed thresholds compare the signed averages. With avgTiltX 1.2 and avgTiltY 2.0,
            // isFlatSurface is true, and since 2.0 is not above 30, pocketModeDetected is false
            // whatever the proximity.
            val derivedStates = mapOf(
                "isFlatSurface" to (avgTiltX < 3f && avgTiltY < 3f),
                "isPhoneMovingFast" to (avgGyroX > 3f || avgGyroZ > 3f|| avgGyroY > 3f),
                "pocketModeDetected" to (avgProximity < 3f && avgTiltY > 30f)
            )

            // The raw timelines are sent alongside the averages, so the server gets both the
            // summary and the samples.
            return mapOf(
                "orientationMode" to getOrientationMode(),
                "avgTilt" to mapOf("avgTiltX" to avgTiltX, "avgTiltY" to avgTiltY, "avgTiltZ" to avgTiltZ),
                "avgGyroscope" to mapOf("avgGyroX" to avgGyroX, "avgGyroY" to avgGyroY, "avgGyroZ" to avgGyroZ),
                "avgProximity" to avgProximity,
                "derivedStates" to derivedStates,
                "timelines" to mapOf(
                    "tiltTimeline" to tiltHelper.tiltTimeline,
                    "gyroTimeline" to gyroHelper.gyroTimeline,
                    "proximityTimeline" to proximityHelper.proximityTimeline
                )
            )
        }

        // Encryption
        fun getSecretKey(): Array<String> {
            // The native library is loaded before its getters are used. The JSON array text it
            // returns becomes a string array, which keyString joins.
            NativeKeysSDK.ensureLoaded()
            return JSONArray(NativeKeysSDK.getSecret()).let { a -> Array(a.length()) { i -> a.getString(i) } }
        }

        fun getIv(): Array<String> {
            // Same conversion as getSecretKey, for the nonce text that ivString joins.
            NativeKeysSDK.ensureLoaded()
            return JSONArray(NativeKeysSDK.getIV()).let { a -> Array(a.length()) { i -> a.getString(i) } }
        }

        fun encrypt(plainText: String, key: ByteArray): String {
            // The cipher transformation, algorithm name and tag length all come from
            // NativeKeysSDK. GCM appends the authentication tag to the ciphertext, and NO_WRAP
            // keeps the Base64 output on one line.
            val cipher = Cipher.getInstance(NativeKeysSDK.getTransformation())
            val keySpec = SecretKeySpec(key, NativeKeysSDK.getAesAlgorithm())
            val gcmSpec = GCMParameterSpec(NativeKeysSDK.getTagLengthBit(), ivBytes)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec)
            return Base64.encodeToString(
                cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP
            )
        }

        fun decrypt(base64Data: String): String {
            // Always uses the companion keyBytes and ivBytes. If the tag does not verify, for
            // example because the data was altered or another key was used, doFinal throws instead
            // of returning text.
            val data = Base64.decode(base64Data, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(NativeKeysSDK.getTransformation())
            val keySpec = SecretKeySpec(keyBytes, NativeKeysSDK.getAesAlgorithm())
            val gcmSpec = GCMParameterSpec(NativeKeysSDK.getTagLengthBit(), ivBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            return String(cipher.doFinal(data), Charsets.UTF_8)
        }

    }
    /**
     * Set by initSDK and read only through the companion's instance, so it is null until initSDK
     * has run.
     */
    private var initData: SenseBehaviourConfig? = null

}
