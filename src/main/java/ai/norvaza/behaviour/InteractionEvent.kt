package ai.norvaza.behaviour

/**
 * One user interaction for the session log. EventLogger writes element as "el" and leaves out
 * x, y and extra when they are null.
 */
data class InteractionEvent(
    val timestamp: Long,
    val eventType: String,
    val x: Float? = null,
    val y: Float? = null,
    val element: String? = null,
    val extra: String? = null
)
