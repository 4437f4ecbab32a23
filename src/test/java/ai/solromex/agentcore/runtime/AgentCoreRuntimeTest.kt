/*
 * Runs the AgentCoreRuntime plugin inside Ktor's test application and checks what clients see.
 * Each test installs the plugin, either directly or through echoAgent, sends requests with the
 * test client, and compares status codes and bodies. The tests cover ping following the task
 * tracker, a custom ping service, raw handler output as JSON or events, large bodies arriving as a
 * stream, error replies, typed handlers, and the direct-call helpers.
 */
package ai.solromex.agentcore.runtime

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsText
import io.ktor.http.*
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.testing.testApplication
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.awaitCancellation
import kotlin.test.Test
import kotlin.test.assertEquals

class AgentCoreRuntimeTest {
    private val json = ObjectMapper()

    @Test
    fun `ping is HealthyBusy while a task a handler started runs`() = testApplication {
        val tracker = AgentCoreTaskTracker()
        install(AgentCoreRuntime) {
            taskTracker = tracker
            // The handler starts a task and returns its id without completing it, so the tracker
            // stays busy until the test passes that id to completeTask.
            handler = { _, _, context -> InvocationResult.Complete("${context.taskTracker.startTask()}") }
        }
        // Reads the status again on every call, so each assertion sees the tracker's state at that
        // step.
        suspend fun status() = json.readTree(client.get("/ping").bodyAsText())["status"].asText()
        assertEquals("Healthy", status())
        val id = client.post("/invocations").bodyAsText().toLong()
        assertEquals("HealthyBusy", status())
        tracker.completeTask(id)
        assertEquals("Healthy", status())
    }

    @Test
    fun `a configured ping service answers ping`() = testApplication {
        install(AgentCoreRuntime) {
            pingService = object : AgentCorePingService {
                override fun getPingStatus() = AgentCorePingResponse(PingStatus.HealthyBusy, HttpStatusCode.Accepted, 42)
            }
        }
        val response = client.get("/ping")
        assertEquals(HttpStatusCode.Accepted, response.status)
        // The service's HttpStatusCode becomes the response status, while the body carries only
        // the status name and the time it gave.
        assertEquals("""{"status":"HealthyBusy","time_of_last_update":42}""", response.bodyAsText())
    }

    @Test
    fun `raw handler answers JSON or events, and gets a large body as a stream`() = testApplication {
        application { echoAgent(typed = false) }
        suspend fun post(body: String, accept: String = "*/*") = client.post("/invocations") {
            header("X-Session-Id", "s-1")
            header(HttpHeaders.Accept, accept)
            setBody(body)
        }.run { "${contentType()?.withoutParameters()} ${bodyAsText()}" }
        // The 8-byte body reaches the raw handler as Bytes, but the 1048577-byte body arrives as a
        // Stream, so the default stream threshold lies between these two sizes.
        assertEquals("""application/json {"bytes":8,"stream":false,"sessionId":"s-1"}""", post("hi there"))
        // With an event-stream Accept header, each space-separated word becomes its own "data:"
        // event, ended by a blank line.
        assertEquals("text/event-stream data: hi\n\ndata: there\n\n", post("hi there", "text/event-stream"))
        assertEquals("""application/json {"bytes":1048577,"stream":true,"sessionId":"s-1"}""", post("x".repeat(1048577)))
    }

    @Test
    fun `failures answer 413, 504 and 500 with JSON errors`() = testApplication {
        install(AgentCoreRuntime) {
            maxRequestBytes = 8
            handlerTimeoutMillis = 200
            // An empty body makes the handler wait until the 200ms timeout fires, and any other
            // body throws, which gives the 500 case.
            handler = { _, input, _ -> if ((input as InvocationInput.Bytes).bytes.isEmpty()) awaitCancellation() else error("\"bad\"") }
        }
        suspend fun post(body: String) = client.post("/invocations") { setBody(body) }
            .run { listOf(status.value) + json.readTree(bodyAsText()).map { it.asText() } }
        // Nine bytes exceed maxRequestBytes of 8, so only the status is checked.
        assertEquals(413, post("123456789")[0])
        assertEquals(listOf(504, "Handler timed out after 200ms"), post(""))
        assertEquals(listOf(500, "\"bad\"", "IllegalStateException"), post("x"))
    }

    @Test
    fun `typed handler takes and returns JSON objects, and the direct-call helpers run handlers`() = testApplication {
        application { echoAgent(typed = true) }
        routing {
            post("/direct") {
                val context = AgentCoreContext(call.request.headers, AgentCoreTaskTracker())
                val typed = TypedInvocation(String::class, typeInfo<String>()) { _, input, _ -> "typed $input" }
                val input = InvocationInput.Bytes(ContentType.Any, ByteArray(0))
                // Calls the helpers directly from a route that bypasses /invocations, passing an
                // empty Bytes input.
                val raw = invokeUnifiedHandler({ _, _, _ -> InvocationResult.Complete("raw") }, this, input, context)
                call.respondText("${invokeTypedHandle(typed, this, "in", context)} ${(raw as InvocationResult.Complete).body}")
            }
        }
        val response = client.post("/invocations") {
            contentType(ContentType.Application.Json)
            setBody("""{"prompt":"hi there"}""")
        }
        assertEquals("""{"reply":"HI THERE"}""", response.bodyAsText())
        assertEquals("typed in raw", client.post("/direct").bodyAsText())
    }
}
