package ai.solromex.agentcore.runtime

import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KClass

/**
 * A typed handler with the type its input is received as and the type its output is sent as.
 */
class TypedInvocation(
    val inputType: KClass<*>,
    val outputType: TypeInfo,
    val handle: suspend (RoutingContext, Any, AgentCoreContext) -> Any,
)
