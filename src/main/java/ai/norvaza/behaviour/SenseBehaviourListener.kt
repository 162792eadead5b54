/*
 * Callback pair that reports a behaviour result string or a failure message.
 */
package ai.norvaza.behaviour

interface SenseBehaviourListener {
    fun onSuccessBehaviour(data: String)
    fun onFailureBehaviour(message: String)
}
