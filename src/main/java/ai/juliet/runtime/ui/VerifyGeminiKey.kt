package ai.juliet.runtime.ui

import ai.juliet.runtime.core.provider.GeminiProvider
import android.graphics.Color
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 
 * Validates the Gemini API key with the chosen model and shows the result in the status view.
 */
suspend fun MainActivity.verifyGeminiKey(key: String, chosenGeminiModel: Ref.ObjectRef<String>, tvStatus: TextView) {
    val provider = GeminiProvider(key, chosenGeminiModel.element)
    // Validation runs on the caller's dispatcher; only the status update below switches threads.
    val (success, msg) = provider.validateApiKey()
    
    // Views may only be touched on the main thread, so both outcomes are applied here.
    withContext(Dispatchers.Main) {
        if (success) {
            tvStatus.text = "✓ Verified! $msg"
            tvStatus.setTextColor(Color.parseColor("#10B981"))
        } else {
            tvStatus.text = "✗ Failed: $msg"
            tvStatus.setTextColor(Color.parseColor("#F43F5E"))
        }
    }
}
