package ai.solromex.agentcore.runtime

import io.ktor.http.ContentType
import io.ktor.utils.io.ByteReadChannel

/**
 * The request body as a raw handler gets it: [Bytes] in memory, or a [Stream] it reads itself.
 */
sealed class InvocationInput(val contentType: ContentType) {
    class Bytes(contentType: ContentType, val bytes: ByteArray) : InvocationInput(contentType)

    class Stream(contentType: ContentType, val channel: ByteReadChannel) : InvocationInput(contentType)
}
