package ai.solromex.agentcore.runtime

import io.ktor.http.HttpStatusCode

/**
 * Tracks background tasks; as the default ping service, HealthyBusy while any runs.
 */
class AgentCoreTaskTracker : AgentCorePingService {
    private val running = mutableSetOf<Long>()
    private var lastId = 0L
    private var timeOfLastUpdate = epochSeconds()

    /** Marks a task as started; returns the id for [completeTask]. */
    @Synchronized
    fun startTask(): Long {
        if (running.isEmpty()) timeOfLastUpdate = epochSeconds()
        running += ++lastId
        return lastId
    }

    /** Marks the task [id] as finished. */
    @Synchronized
    fun completeTask(id: Long) {
        if (running.remove(id) && running.isEmpty()) timeOfLastUpdate = epochSeconds()
    }

    @Synchronized
    override fun getPingStatus() = AgentCorePingResponse(
        if (running.isEmpty()) PingStatus.Healthy else PingStatus.HealthyBusy, HttpStatusCode.OK, timeOfLastUpdate,
    )

    private fun epochSeconds() = System.currentTimeMillis() / 1000
}
