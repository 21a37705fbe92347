package ai.juliet.runtime.ui

import android.graphics.Color

/**
 * Error Handler: Updates UI status text views to alert the user if an unexpected runtime error occurred.
 */
class GoalExecutionErrorUpdater(private val activity: MainActivity, private val e: Exception) {
    /**
     * A null exception message is rendered as the text "null" in both the status and the log.
     */
    fun update() {
        activity.tvExecStatus.text = "Error: ${e.message}"
        activity.tvExecStatus.setTextColor(Color.parseColor("#EF4444"))
        activity.appendExecLog("Execution exception: ${e.message}")
    }
}
