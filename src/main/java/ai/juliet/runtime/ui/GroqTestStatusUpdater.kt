package ai.juliet.runtime.ui

import android.graphics.Color
import android.widget.TextView

/**
 * Shows the result of a provider connection test in the configuration dialog.
 */
class GroqTestStatusUpdater(
    private val success: Boolean,
    private val tvStatus: TextView,
    private val msg: String
) {
    /**
     * Success and failure differ only in the check or cross prefix and the colour. The msg text is
     * shown unchanged.
     */
    fun update() {
        if (success) {
            tvStatus.text = "✓ $msg"
            tvStatus.setTextColor(Color.parseColor("#10B981"))
        } else {
            tvStatus.text = "✗ $msg"
            tvStatus.setTextColor(Color.parseColor("#F43F5E"))
        }
    }
}
