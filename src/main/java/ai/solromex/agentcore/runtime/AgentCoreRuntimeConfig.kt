/*
 * Holds mutable runtime settings: a raw or typed invocation handler, request size and timeout
 * limits, an optional ping service and a task tracker.
 */
package ai.solromex.agentcore.runtime

import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

class AgentCoreRuntimeConfig {
    var handler: (suspend (RoutingContext, InvocationInput, AgentCoreContext) -> InvocationResult)? = null
    /**
     * Defaults to 1,048,576 bytes.
     */
    var binaryStreamThresholdBytes: Long = 1 * 1024 * 1024
    var maxRequestBytes: Long = 100 * 1024 * 1024
    var handlerTimeoutMillis: Long = 0L
    @PublishedApi
    internal var typedInvocation: TypedInvocation? = null
    var pingService: AgentCorePingService? = null
    var taskTracker: AgentCoreTaskTracker = AgentCoreTaskTracker()

    /**
     * Sets a handler in place of [handler], its [I] and [O] read and sent by the app's ContentNegotiation.
     */
    inline fun <reified I : Any, reified O : Any> typedHandler(
        noinline handler: suspend (RoutingContext, I, AgentCoreContext) -> O,
    ) {
        // Reification captures I's class and O's type info; the wrapper casts each input to I, so
        // callers must pass an I.
        typedInvocation = TypedInvocation(I::class, typeInfo<O>()) { context, input, agentContext ->
            handler(context, input as I, agentContext)
        }
    }
}
