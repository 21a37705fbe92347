/*
 * Maps a task's final status to a status text and color, an orb state and a spoken phrase on the
 * activity. Only the approval case puts the orb in its approval state. Success, interruption and
 * failure all return it to idle, so a new run starts from a neutral orb.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.core.model.AgentTask
import ai.juliet.runtime.core.model.TaskStatus
import ai.juliet.runtime.ui.view.OrbState

import android.graphics.Color

/**
 * Display Updater: Updates UI status text, orb state and voice feedback for the task's final status.
 */
class GoalStatusUpdater(private val task: AgentTask, private val activity: MainActivity) {
    fun update() {
        // Any status other than these four leaves text, orb and voice exactly as they were.
        when (task.status) {
            TaskStatus.SUCCESS -> {
                activity.tvExecStatus.text = "Completed Successfully ✓"
                activity.tvExecStatus.setTextColor(Color.parseColor("#10B981"))
                activity.orbView.setOrbState(OrbState.IDLE)
                activity.voiceEngine.speak("Task completed successfully")
            }
            TaskStatus.NEEDS_APPROVAL -> {
                activity.tvExecStatus.text = "Authority Escalation: Approval Needed"
                activity.tvExecStatus.setTextColor(Color.parseColor("#F59E0B"))
                activity.orbView.setOrbState(OrbState.NEEDS_APPROVAL)
                activity.voiceEngine.speak("Owner approval needed")
            }
            TaskStatus.INTERRUPTED -> {
                activity.tvExecStatus.text = "Stopped by User"
                activity.tvExecStatus.setTextColor(Color.parseColor("#EF4444"))
                activity.orbView.setOrbState(OrbState.IDLE)
                activity.voiceEngine.speak("Task stopped")
            }
            // The spoken phrase here is neutral rather than an error, while the text carries the
            // reason.
            TaskStatus.FAILED -> {
                // A null failure reason shows as "Execution Fallback: Recovered".
                activity.tvExecStatus.text = "Execution Fallback: ${task.failureReason ?: "Recovered"}"
                activity.tvExecStatus.setTextColor(Color.parseColor("#F43F5E"))
                activity.orbView.setOrbState(OrbState.IDLE)
                activity.voiceEngine.speak("Task execution finished")
            }
            else -> {}
        }
    }
}
