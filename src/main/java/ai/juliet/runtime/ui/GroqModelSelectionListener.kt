/*
 * Stores the Groq model picked in a dropdown into a shared reference read elsewhere.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.core.provider.GroqProvider
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * Listener: Maps the Groq model dropdown position to a model name.
 */
class GroqModelSelectionListener(
    private val chosenGroqModel: Ref.ObjectRef<String>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only position 1 selects the default model. Every other index, including 0, selects the
        // fast model.
        chosenGroqModel.element = if (position == 1) GroqProvider.DEFAULT_MODEL else GroqProvider.FAST_MODEL
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
