/*
 * Implementations report the current ping status together with its HTTP code on demand.
 */
package ai.solromex.agentcore.runtime

interface AgentCorePingService {
    fun getPingStatus(): AgentCorePingResponse
}
