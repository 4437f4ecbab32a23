package ai.solromex.agentcore.runtime

import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.log
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

/**
 * Serves `POST /invocations` and `GET /ping` as [AgentCoreRuntimeConfig] sets them.
 */
val AgentCoreRuntime = createApplicationPlugin("AgentCoreRuntime", ::AgentCoreRuntimeConfig) {
    val config = pluginConfig
    // An app with only a typed handler never reaches the raw one.
    val handler = config.handler ?: { _, _, _ -> error("No invocation handler configured") }
    application.routing {
        post("/invocations") {
            handleAgentCoreInvocation(
                config.taskTracker, config.maxRequestBytes, config.typedInvocation, config.handlerTimeoutMillis,
                config.binaryStreamThresholdBytes, application.log, handler,
            )
        }
        get("/ping") { respondPingStatus(config.pingService ?: config.taskTracker) }
    }
}
