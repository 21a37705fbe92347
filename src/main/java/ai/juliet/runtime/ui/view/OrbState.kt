package ai.juliet.runtime.ui.view

enum class OrbState {
    IDLE,
    LISTENING,
    EXECUTING,
    NEEDS_APPROVAL
}
