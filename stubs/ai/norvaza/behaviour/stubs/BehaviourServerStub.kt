/*
 * Stand-in for the behaviour API server (the maker's backend, which can't be had here), on
 * okhttp's MockWebServer. It serves POST /behaviour/sdk with body {"data": "<base64>"}: it
 * decrypts the payload with the key in the SDK's settings (native_keys.properties), using its own
 * javax.crypto code, and answers with an encrypted result computed from that payload, or with an
 * encrypted error message when the apiKey is missing or blank.
 */
package ai.norvaza.behaviour.stubs

import ai.norvaza.behaviour.NativeKeysSDK
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BehaviourServerStub : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }

    /** Listens at the port of the SDK's configured API address on this machine. */
    fun start() {
        server.start(NativeKeysSDK.apiLiveUrl.toHttpUrl().port)
    }

    private fun joined(array: String): ByteArray =
        JSONArray(array).let { a -> (0 until a.length()).joinToString("") { a.getString(it) } }.toByteArray()

    private fun cipher(mode: Int): Cipher = Cipher.getInstance(NativeKeysSDK.getTransformation()).apply {
        init(
            mode,
            SecretKeySpec(joined(NativeKeysSDK.getSecret()).copyOf(32), NativeKeysSDK.getAesAlgorithm()),
            GCMParameterSpec(NativeKeysSDK.getTagLengthBit(), joined(NativeKeysSDK.getIV()).copyOf(12))
        )
    }

    private fun decrypt(base64: String): String =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(base64)))

    private fun encrypted(code: Int, body: JSONObject): MockResponse {
        val data = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(body.toString().toByteArray()))
        return MockResponse().setResponseCode(code).setBody(JSONObject().put("data", data).toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/behaviour/sdk") {
            return MockResponse().setResponseCode(404)
        }
        val payload = try {
            JSONObject(decrypt(JSONObject(request.body.readUtf8()).getString("data")))
        } catch (e: Exception) {
            return encrypted(400, JSONObject().put("message", "Payload could not be read"))
        }
        if (payload.optString("apiKey").isBlank()) {
            return encrypted(401, JSONObject().put("message", "Invalid API key"))
        }

        val keystrokes = payload.optJSONObject("keyStrokeMetrics")
        val touches = payload.optJSONObject("touchScreenMetrics") ?: JSONObject()
        var gestures = 0
        for (activity in touches.keys()) {
            val metrics = touches.getJSONObject(activity)
            gestures += metrics.optInt("tapCount") + metrics.optInt("swipeCount")
        }
        val result = JSONObject()
            .put("sense_id", payload.opt("sense_id"))
            .put("reference_id", payload.opt("reference_id"))
            .put("sessionEvents", payload.optJSONArray("session")?.length() ?: 0)
            .put("keystrokes", keystrokes?.optJSONArray("keystrokes")?.length() ?: 0)
            .put("deletions", keystrokes?.optInt("deletions") ?: 0)
            .put("touchGestures", gestures)
            .put("scrollEvents", payload.optJSONObject("scrollMetrics")?.optJSONArray("directions")?.length() ?: 0)
            .put("metaInfo", payload.opt("metaInfo"))
        return encrypted(200, JSONObject().put("data", result))
    }
}
