package ai.juliet.runtime.core.memory

import kotlinx.serialization.Serializable

// ─── 1. Episodic Memory ───────────────────────────────────────────────────────

@Serializable
data class EpisodicMemoryEntry(
    val id: String,
    val timestamp: Long = System.currentTimeMillis(),
    val channel: String,
    val summary: String,
    val details: Map<String, String> = emptyMap()
)
