package ai.juliet.runtime.core.phone.prediction

import ai.juliet.runtime.core.action.ExpectedState
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.model.PhoneState
import java.util.concurrent.ConcurrentHashMap

/**
 * Model of known screen transitions: (previous signature, actionType) -> predicted next expected state.
 */
class TransitionGraph {
    // Maps (Sig(prevState), Action Type) -> Expected state condition
    private val transitions = ConcurrentHashMap<Pair<String, String>, ExpectedState>()

    /**
     * Seeded in init so predictions are available as soon as the graph is built.
     */
    init {
        // Seed with built-in default transition rules
        seedCommonTransitions()
    }

    private fun seedCommonTransitions() {
        // WhatsApp: Tapping attach button usually expects the gallery options popup/screen
        transitions[Pair("com.whatsapp:chat", "TapElement:attach")] = ExpectedState.TextAppeared("Gallery")
        // Telegram attach
        transitions[Pair("org.telegram.messenger:chat", "TapElement:attach")] = ExpectedState.TextAppeared("Gallery")
    }

    /**
     * Tries to find a predicted next state for the given action and current screen.
     */
    fun predictNextState(currentState: PhoneState, action: JulietAction): ExpectedState? {
        // This key format must stay identical to the one in recordTransition, or recorded
        // transitions are never found; a null activity gives "com.whatsapp:root".
        val sig = "${currentState.packageName}:${currentState.activityName ?: "root"}"
        // Keyed by action class name only, so all actions of one class share an entry; a class
        // without a simple name falls back to "ACTION".
        val actionKey = action::class.simpleName ?: "ACTION"
        return transitions[Pair(sig, actionKey)]
    }

    /**
     * Records a successful transition to update internal models.
     */
    fun recordTransition(fromState: PhoneState, action: JulietAction, verifiedState: PhoneState) {
        val sig = "${fromState.packageName}:${fromState.activityName ?: "root"}"
        val actionKey = action::class.simpleName ?: "ACTION"
        val verifiedExpected = action.expectedNextState
        // Nothing is stored when the action carries no expected state; otherwise a later record
        // overwrites the earlier one for the same key.
        if (verifiedExpected != null) {
            transitions[Pair(sig, actionKey)] = verifiedExpected
        }
    }
}
