package ai.solromex.agentcore.runtime

import io.ktor.server.routing.RoutingContext

class AgentCoreRuntimeConfig {
    var handler: (suspend (RoutingContext, InvocationInput, AgentCoreContext) -> InvocationResult)? = null
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes (1 MiB); the request cap below is 104,857,600 bytes.
     */
    var binaryStreamThresholdBytes: Long = 1 * 1024 * 1024
    var maxRequestBytes: Long = 100 * 1024 * 1024
    var handlerTimeoutMillis: Long = 0L
    @PublishedApi
    internal var typedInvocation: TypedInvocation? = null
    var pingService: AgentCorePingService? = null
    var taskTracker: AgentCoreTaskTracker = AgentCoreTaskTracker()
}
