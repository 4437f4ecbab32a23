package ai.solromex.agentcore.runtime

/** What `/ping` reports; the names are the strings sent. */
enum class PingStatus { Healthy, HealthyBusy }
