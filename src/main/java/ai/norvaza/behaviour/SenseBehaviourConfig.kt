/*
 * Carries an API key, optional ids and metadata, and feature switches that by default enable
 * touches, inputs and buttons.
 */
package ai.norvaza.behaviour

data class SenseBehaviourConfig(
    val apiKey: String,
    val reference_id: String? = null,
    val sense_id: String? = null,
    val metaInfo: Map<String, Any>? = mutableMapOf(),
    val optional: Map<String, Any>? = mutableMapOf(
        "enableTouches" to true,
        "enableInputs" to true,
        "enableButtons" to true
    )
)
