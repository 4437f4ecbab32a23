package ai.solromex.agentcore.runtime

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Responds with the current ping status as JSON, using the status's HTTP code.
 */
public suspend fun RoutingContext.respondPingStatus(pingService: AgentCorePingService) {
    // Body and HTTP code come from this one snapshot, so they stay consistent.
    val pingResponse = pingService.getPingStatus()

    // The timestamp is interpolated without quotes, so it becomes a bare JSON value; the status is
    // quoted.
    call.respondText(
        text = """{"status":"${pingResponse.status}","time_of_last_update":${pingResponse.timeOfLastUpdate}}""",
        contentType = ContentType.Application.Json,
        status = pingResponse.httpStatus,
    )
}
