package ai.juliet.runtime.core.phone

import ai.juliet.runtime.core.action.ExpectedState
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.model.AgentTask
import ai.juliet.runtime.core.model.PhoneState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Sistema nervioso del agente Juliet.
 * Mantiene el estado reactivo del telefono y la tarea activa actual.
 */
class PhoneModel {
    /**
     * Starting state until the first observation arrives.
     */
    private val _currentState = MutableStateFlow(
        PhoneState(
            packageName = "com.android.launcher",
            timestamp = System.currentTimeMillis()
        )
    )
    val currentState: StateFlow<PhoneState> = _currentState.asStateFlow()

    private val stateHistory = ConcurrentLinkedDeque<PhoneState>()
    private val maxHistorySize = 10

    // Historial de acciones registradas
    private val actionHistory = ConcurrentLinkedDeque<JulietAction>()

    // Estado activo de la tarea en ejecucion
    @Volatile
    var activeTask: AgentTask? = null

    // Flag de interrupcion
    @Volatile
    var isInterrupted: Boolean = false

    // Estado esperado despues de la proxima accion
    @Volatile
    var pendingExpectedState: ExpectedState? = null
        private set

    /**
     * History only grows on a package or activity change; other updates just replace the current
     * state.
     */
    fun updateState(newState: PhoneState) {
        val oldState = _currentState.value
        
        // Solo anadimos al historial si cambio el paquete o la actividad
        if (oldState.packageName != newState.packageName || 
            oldState.activityName != newState.activityName) {
            // The outgoing state goes to the front, so history is newest first.
            stateHistory.addFirst(oldState)
            
            // Mantener historial con un tamano maximo
            while (stateHistory.size > maxHistorySize) {
                stateHistory.removeLast()
            }
        }
        
        _currentState.value = newState
    }

    /**
     * Registra una accion
     */
    fun recordAction(action: JulietAction) {
        actionHistory.addFirst(action)
        // Action history is capped at 20, newest first.
        if (actionHistory.size > 20) {
            actionHistory.removeLast()
        }
        // Actualizar estado esperado
        pendingExpectedState = action.expectedNextState
    }

    /**
     * Limpia el estado esperado
     */
    fun clearExpectedState() {
        pendingExpectedState = null
    }

    /**
     * Obtiene los estados recientes como lista inmutable.
     */
    fun getRecentStates(): List<PhoneState> = stateHistory.toList()

    /**
     * Obtiene acciones recientes
     */
    fun getRecentActions(): List<JulietAction> = actionHistory.toList()

    /**
     * Verifica si el estado actual satisface el estado esperado de la accion
     */
    fun isExpectedStateSatisfied(): Boolean {
        // With no pending expectation, the state counts as satisfied.
        val expected = pendingExpectedState ?: return true
        return expected.isSatisfied(_currentState.value)
    }

    /**
     * Resetea el estado del agente
     */
    fun reset() {
        // Histories and the current screen state are kept.
        activeTask = null
        isInterrupted = false
        pendingExpectedState = null
    }
}
