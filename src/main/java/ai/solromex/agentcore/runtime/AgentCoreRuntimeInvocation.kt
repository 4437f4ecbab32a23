package ai.solromex.agentcore.runtime

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentLength
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger

/**
 * Handles an AgentCore invocation request: reads the request body (typed or raw), invokes the
 * matching handler and writes the response. Raw results are written by [respondInvocationResult].
 */
internal suspend fun RoutingContext.handleAgentCoreInvocation(
    taskTracker: AgentCoreTaskTracker,
    maxRequestBytes: Long,
    typedInvocation: TypedInvocation?,
    handlerTimeoutMillis: Long,
    streamThreshold: Long,
    logger: Logger,
    unifiedHandler: suspend (RoutingContext, InvocationInput, AgentCoreContext) -> InvocationResult,
) {
    val context = AgentCoreContext(call.request.headers, taskTracker)

    val contentLength = call.request.contentLength()
    // Only a declared length is checked; a request without Content-Length (for example chunked) is
    // not rejected here.
    if (contentLength != null && contentLength > maxRequestBytes) {
        call.respondText(
            text = jsonError("Payload too large: $contentLength bytes (max $maxRequestBytes)"),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.PayloadTooLarge,
        )
        return
    }

    try {
        // Typed invocation
        if (typedInvocation != null) {
            val input = call.receive(typedInvocation.inputType)
            // A timeout of zero or less disables the limit and the handler runs unbounded.
            val result = if (handlerTimeoutMillis > 0) {
                // Inside withTimeout `this` is the coroutine scope, so the routing context is
                // named explicitly.
                withTimeout(handlerTimeoutMillis) {
                    typedInvocation.handle(this@handleAgentCoreInvocation, input, context)
                }
            } else {
                typedInvocation.handle(this, input, context)
            }
            // The result is serialized with the invocation's registered output type.
            call.respond(result, typedInvocation.outputType)
            return
        }

        // Raw invocation
        val input = call.readInvocationInput(streamThreshold)
        // Resolved before the handler runs, so the response type depends only on the request.
        val accept = call.request.header(HttpHeaders.Accept).resolveResponseContentType()
        val result = if (handlerTimeoutMillis > 0) {
            withTimeout(handlerTimeoutMillis) {
                unifiedHandler(this@handleAgentCoreInvocation, input, context)
            }
        } else {
            unifiedHandler(this, input, context)
        }
        call.respondInvocationResult(accept, result)
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is also a Throwable, so this catch must stay ahead of the
        // general one or timeouts would be reported as 500 instead of 504.
        logger.error("Handler timeout (${handlerTimeoutMillis}ms exceeded)", e)
        call.respondText(
            text = jsonError("Handler timed out after ${handlerTimeoutMillis}ms"),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.GatewayTimeout,
        )
    } catch (t: Throwable) {
        logger.error("Error invoking AgentCore handler: ${t.message}", t)
        call.respondText(
            text = jsonError(t.message ?: t::class.simpleName ?: "error", t::class.simpleName),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.InternalServerError,
        )
    }
}

/**
 * Reads a body of declared length up to [threshold] into memory, and leaves any other as a stream.
 */
internal suspend fun ApplicationCall.readInvocationInput(threshold: Long): InvocationInput {
    val length = request.contentLength()
    return if (length != null && length <= threshold) {
        InvocationInput.Bytes(request.contentType(), receive<ByteArray>())
    } else {
        InvocationInput.Stream(request.contentType(), receiveChannel())
    }
}

/**
 * text/event-stream when the Accept header asks for it, else application/json.
 */
internal fun String?.resolveResponseContentType(): ContentType =
    if (this?.contains("text/event-stream", ignoreCase = true) == true) ContentType.Text.EventStream
    else ContentType.Application.Json

/**
 * As text/event-stream each chunk (a whole reply as one) is a server-sent event, flushed at once;
 * as JSON the chunks are joined in order into one body.
 */
internal suspend fun ApplicationCall.respondInvocationResult(accept: ContentType, result: InvocationResult) {
    val chunks = when (result) {
        is InvocationResult.Complete -> flowOf(result.body)
        is InvocationResult.Streaming -> result.chunks
    }
    if (accept != ContentType.Text.EventStream) return respondText(chunks.toList().joinToString(""), accept)
    respondBytesWriter(accept) {
        chunks.collect { chunk ->
            // Each line of a chunk needs its own `data:` field to stay in the event.
            writeStringUtf8(chunk.lines().joinToString("\n", postfix = "\n\n") { "data: $it" })
            flush()
        }
    }
}

/**
 * The body of an error answer: `{"error":message}`, with `"type"` when [type] is given.
 */
internal fun jsonError(message: String, type: String? = null): String =
    """{"error":${message.jsonString()}${type?.let { ""","type":${it.jsonString()}""" } ?: ""}}"""

private fun String.jsonString() = buildString {
    append('"')
    for (c in this@jsonString) when {
        c == '"' || c == '\\' -> append('\\').append(c)
        c < ' ' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
    append('"')
}
