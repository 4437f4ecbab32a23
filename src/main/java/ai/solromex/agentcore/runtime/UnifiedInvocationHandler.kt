package ai.solromex.agentcore.runtime

import io.ktor.server.routing.RoutingContext

/**
 * Invoke a unified invocation handler.
 *
 * @param unifiedHandler The unified handler to execute
 * @param context The routing context
 * @param input The invocation input
 * @param agentContext The agent core context
 * @return The invocation result
 */
public suspend fun invokeUnifiedHandler(
    unifiedHandler: suspend (RoutingContext, InvocationInput, AgentCoreContext) -> InvocationResult,
    context: RoutingContext,
    input: InvocationInput,
    agentContext: AgentCoreContext,
): InvocationResult = unifiedHandler(context, input, agentContext)
