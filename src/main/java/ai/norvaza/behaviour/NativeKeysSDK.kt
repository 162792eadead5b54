/*
 * Reads native_keys.properties from beside the class on first use, once, and serves its entries as
 * the transport settings. ensureLoaded forces that read early, so a missing file fails there with
 * a NullPointerException rather than at the first setting read.
 */
package ai.norvaza.behaviour

import java.util.Properties

/**
 * The SDK's transport key and API address, read once from native_keys.properties, which ships
 * beside this class.
 */
object NativeKeysSDK {

    private val settings: Properties by lazy {
        Properties().apply {
            NativeKeysSDK::class.java.getResourceAsStream("native_keys.properties")!!.use { load(it) }
        }
    }

    private fun setting(name: String): String = settings.getProperty(name)

    val apiLiveUrl: String
        get() = setting("apiLiveUrl")

    fun ensureLoaded() {
        settings
    }

    fun getSecret(): String = setting("secret")

    fun getIV(): String = setting("iv")

    fun getTransformation(): String = setting("transformation")

    fun getAesAlgorithm(): String = setting("aesAlgorithm")

    /**
     * Throws NumberFormatException if the entry is not a decimal integer.
     */
    fun getTagLengthBit(): Int = setting("tagLengthBit").toInt()
}
