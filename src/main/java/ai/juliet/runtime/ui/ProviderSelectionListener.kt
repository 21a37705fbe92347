/*
 * Reacts to provider dropdown changes in the configuration dialog by recording a provider key in a
 * shared reference. It then shows only the settings block for that provider and hides the other
 * two.
 */
package ai.juliet.runtime.ui

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Listener: Processes AI Provider dropdown selection changes in the configuration dialog.
 */
class ProviderSelectionListener(
    private val chosenProvider: Ref.ObjectRef<String>,
    private val layoutGemini: View,
    private val layoutGroq: View,
    private val layoutOffline: View,
    private val btnTest: Button,
    private val tvStatus: TextView
) : AdapterView.OnItemSelectedListener {
    
    /**
     * Positions 0, 1 and 2 map to "gemini", "groq" and "offline" in that order. Any other index
     * changes neither the reference nor the views.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            0 -> {
                chosenProvider.element = "gemini"
                layoutGemini.visibility = View.VISIBLE
                layoutGroq.visibility = View.GONE
                layoutOffline.visibility = View.GONE
                btnTest.isEnabled = true
            }
            1 -> {
                chosenProvider.element = "groq"
                layoutGemini.visibility = View.GONE
                layoutGroq.visibility = View.VISIBLE
                layoutOffline.visibility = View.GONE
                btnTest.isEnabled = true
            }
            // Only this branch writes the status line, with a green ready message. The online
            // branches leave whatever earlier text, such as a test result, is already shown.
            2 -> {
                chosenProvider.element = "offline"
                layoutGemini.visibility = View.GONE
                layoutGroq.visibility = View.GONE
                layoutOffline.visibility = View.VISIBLE
                tvStatus.text = "Offline Local Brain: 0ms latency, zero keys needed"
                tvStatus.setTextColor(Color.parseColor("#10B981"))
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
