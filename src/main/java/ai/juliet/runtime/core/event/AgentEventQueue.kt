package ai.juliet.runtime.core.event

import kotlinx.coroutines.channels.Channel

/**
 * Unbounded queue between event producers and the agent loop.
 */
class AgentEventQueue {
    private val channel = Channel<AgentEvent>(Channel.UNLIMITED)

    /**
     * Non-suspending, for producers on Android callback threads.
     */
    fun trySend(event: AgentEvent): Boolean = channel.trySend(event).isSuccess

    suspend fun receive(): AgentEvent = channel.receive()
}
