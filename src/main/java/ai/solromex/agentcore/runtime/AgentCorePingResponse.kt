/*
 * Holds one ping result: a status, its HTTP code and last-update time.
 */
package ai.solromex.agentcore.runtime

import io.ktor.http.HttpStatusCode

data class AgentCorePingResponse(
    val status: PingStatus,
    val httpStatus: HttpStatusCode,
    val timeOfLastUpdate: Long
)
