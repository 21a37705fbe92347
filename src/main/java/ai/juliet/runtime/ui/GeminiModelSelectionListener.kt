/*
 * Stores the Gemini model picked in a dropdown into a shared reference that the dialog reads
 * later.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.core.provider.GeminiProvider
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * Listener: Maps the Gemini model dropdown position to a model name.
 */
class GeminiModelSelectionListener(
    private val chosenGeminiModel: Ref.ObjectRef<String>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 1 picks the next-gen model and 2 the pro model. Position 0, or any other index,
        // falls back to the fast model.
        chosenGeminiModel.element = when(position) {
            1 -> GeminiProvider.NEXTGEN_MODEL
            2 -> GeminiProvider.PRO_MODEL
            else -> GeminiProvider.FAST_MODEL
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
