/*
 * Writes each non-null task snapshot from a flow into the activity's step status and execution
 * log, switching to the main dispatcher for the view updates. A snapshot needing approval also
 * gets a quarantine block in the log and an amber status line.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.core.model.AgentTask
import ai.juliet.runtime.core.model.TaskStatus

import android.graphics.Color

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Flow Collector: Bridges background coroutine backend progress outputs to the Activity UI
 * on the main thread.
 */
class AgentTaskCollector(private val activity: MainActivity) : FlowCollector<AgentTask?> {
    override suspend fun emit(value: AgentTask?) {
        if (value != null) {
            withContext(Dispatchers.Main) {
                val step = value.currentStep
                if (step != null) {
                    // The suffix appears only for positive latencies: 120 gives " (120ms)", while
                    // 0 gives nothing.
                    val latency = if (step.executionLatencyMs > 0) " (${step.executionLatencyMs}ms)" else ""
                    activity.tvExecStatus.text = "Step: ${step.description}$latency"
                    activity.appendExecLog("• ${step.description}$latency -> ${step.status}")
                }

                if (value.status == TaskStatus.NEEDS_APPROVAL) {
                    // Prefers the task-level reason, then the step's error, then a fixed fallback
                    // message.
                    val reason = value.failureReason ?: value.currentStep?.errorReason ?: "Owner Approval Required"
                    activity.appendExecLog("\n[AUTHORITY QUARANTINE ESCALATION]:\n$reason\n")
                    activity.tvExecStatus.text = "Quarantined: $reason"
                    activity.tvExecStatus.setTextColor(Color.parseColor("#F59E0B"))
                }
            }
        }
    }
}
