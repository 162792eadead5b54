/*
 * Counts added and deleted keys and keeps the gap between each key and the one before it. All
 * three methods hold the object's lock, so updates from InputWatcher, getSummary and reset never
 * interleave.
 */
package ai.norvaza.behaviour

/**
 * Typing rhythm from InputWatcher: how many keys were added and deleted, and the time between
 * successive keys.
 */
object KeystrokeMetrics {
    private var additions = 0
    private var deletions = 0
    private var lastKeyTime = 0L
    private val intervals = mutableListOf<Long>()

    @Synchronized
    fun onKey(timeMillis: Long, isDeletion: Boolean) {
        if (isDeletion) deletions++ else additions++
        // The first key has no key before it, so it only sets the baseline.
        if (lastKeyTime != 0L) intervals.add(timeMillis - lastKeyTime)
        lastKeyTime = timeMillis
    }

    /**
     * Example: keys at 1000, 1200 and 1500 ms give intervals of 200 and 300, so totalKeys is 3 and
     * avgKeyIntervalMs is 250.0; with fewer than two keys the average is 0.0.
     */
    @Synchronized
    fun getSummary(): Map<String, Any> = mapOf(
        "totalKeys" to additions + deletions,
        "additions" to additions,
        "deletions" to deletions,
        "avgKeyIntervalMs" to if (intervals.isEmpty()) 0.0 else intervals.average()
    )

    @Synchronized
    fun reset() {
        additions = 0
        deletions = 0
        lastKeyTime = 0L
        intervals.clear()
    }
}
