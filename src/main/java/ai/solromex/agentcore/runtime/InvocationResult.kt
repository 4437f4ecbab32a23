package ai.solromex.agentcore.runtime

import kotlinx.coroutines.flow.Flow

/**
 * What a raw handler returns: a [Complete] reply, or [Streaming] chunks produced over time.
 */
sealed class InvocationResult {
    class Complete(val body: String) : InvocationResult()

    class Streaming(val chunks: Flow<String>) : InvocationResult()
}
