/*
 * Bundles a request's headers and a task tracker for handler code to read.
 */
package ai.solromex.agentcore.runtime

import io.ktor.http.Headers

class AgentCoreContext(
    val headers: Headers,
    val taskTracker: AgentCoreTaskTracker
) {
    fun getHeader(headerName: String): String? = headers[headerName]
}
