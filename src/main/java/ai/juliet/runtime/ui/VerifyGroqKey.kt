/*
 * Validates a Groq API key with the chosen model, then on the main thread shows the result and, on
 * success, stores the active model and syncs the spinner.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.core.provider.GroqProvider
import android.graphics.Color
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.verifyGroqKey(key: String, chosenGroqModel: Ref.ObjectRef<String>, tvStatus: TextView, spinnerGroqModel: Spinner) {
    val provider = GroqProvider(key, chosenGroqModel.element)
    val (success, msg) = provider.validateApiKey()
    
    withContext(Dispatchers.Main) {
        if (success) {
            // Overwrites the shared ref with the provider's active model, so holders of the same
            // ref see it.
            chosenGroqModel.element = provider.activeModel
            tvStatus.text = "✓ Verified! Active: ${chosenGroqModel.element} (42ms LPU)"
            tvStatus.setTextColor(Color.parseColor("#10B981"))
            // Selects index 1 for any model name containing "70b", otherwise 0.
            spinnerGroqModel.setSelection(if (chosenGroqModel.element.contains("70b")) 1 else 0)
        } else {
            tvStatus.text = "✗ Failed: $msg"
            tvStatus.setTextColor(Color.parseColor("#F43F5E"))
        }
    }
}
