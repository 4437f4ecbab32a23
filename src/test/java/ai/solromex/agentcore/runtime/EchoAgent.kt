package ai.solromex.agentcore.runtime

// An example agent, kept with the tests so that the library ships none of it.

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.flow.asFlow

data class Prompt(val prompt: String)

data class Reply(val reply: String)

/** Serves [echoAgent] on `PORT` or 8080; the argument `typed` picks its typed handler. */
fun main(args: Array<String>) {
    val port = System.getenv("PORT")?.toInt() ?: 8080
    embeddedServer(Netty, port) { echoAgent(typed = "typed" in args) }.start(wait = true)
}

/** Raw, tells what it received, or sends the body's words as events; typed, upper-cases the prompt. */
fun Application.echoAgent(typed: Boolean) {
    install(ContentNegotiation) { jackson() }
    install(AgentCoreRuntime) {
        if (typed) typedHandler<Prompt, Reply> { _, input, _ -> Reply(input.prompt.uppercase()) }
        else handler = { _, input, context ->
            val body = (input as? InvocationInput.Bytes)?.bytes ?: (input as InvocationInput.Stream).channel.toByteArray()
            if (context.getHeader("Accept")?.contains("text/event-stream") == true) {
                InvocationResult.Streaming(body.decodeToString().split(' ').asFlow())
            } else {
                val stream = input is InvocationInput.Stream
                val received = mapOf("bytes" to body.size, "stream" to stream, "sessionId" to context.getHeader("X-Session-Id"))
                InvocationResult.Complete(ObjectMapper().writeValueAsString(received))
            }
        }
    }
}
