package ai.solromex.agentcore.runtime

import io.ktor.server.routing.RoutingContext

/**
 * Invoke a typed invocation's handler.
 *
 * @param typedInvocation The typed invocation to execute
 * @param context The routing context
 * @param input The deserialized input
 * @param agentContext The agent core context
 * @return The invocation result
 */
public suspend fun invokeTypedHandle(
    typedInvocation: TypedInvocation,
    context: RoutingContext,
    input: Any,
    agentContext: AgentCoreContext,
): Any = typedInvocation.handle(context, input, agentContext)
