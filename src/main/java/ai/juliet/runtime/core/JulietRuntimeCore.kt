/*
 * Builds every core subsystem once, wires the shared instances into a JulietCoordinator, starts
 * its agent loop and then exposes the pieces through getters. init must run first: every lateinit
 * field is only assigned there, and the update and bind methods do nothing until the isInitialized
 * flag is true. The same PhoneModel, AuthorityEngine, VerificationEngine and MemorySystem
 * instances are handed to several consumers, so they share state. The model provider is chosen
 * from stored preferences during init and can be swapped later through updateModelProvider.
 */
package ai.juliet.runtime.core

import ai.juliet.runtime.core.action.AccessibilityActionBridge
import ai.juliet.runtime.core.action.ActionEngine
import ai.juliet.runtime.core.authority.AuthorityEngine
import ai.juliet.runtime.core.capability.AppKnowledgeBase
import ai.juliet.runtime.core.context.ContextEngine
import ai.juliet.runtime.core.event.AgentEventQueue
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.observation.ObservationEngine
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.phone.prediction.TransitionGraph
import ai.juliet.runtime.core.policy.PolicyRegistry
import ai.juliet.runtime.core.provider.DeterministicMockProvider
import ai.juliet.runtime.core.provider.GeminiProvider
import ai.juliet.runtime.core.provider.GroqProvider
import ai.juliet.runtime.core.provider.ModelProvider
import ai.juliet.runtime.core.skills.SkillRegistry
import ai.juliet.runtime.core.verification.RecoveryEngine
import ai.juliet.runtime.core.verification.VerificationEngine
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runtime Core. Initializes all foundational systems.
 * Called from JulietApp.onCreate().
 * Provides getters for all initialized components.
 */
object JulietRuntimeCore {
    /**
     * A SupervisorJob lets one failing child coroutine fail without cancelling the scope or its
     * other children; the agent loop is launched in this scope.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds context.applicationContext rather than the passed context, so it lives as long as the
     * application.
     */
    private lateinit var appContext: Context

    // Systems
    private lateinit var phoneModel: PhoneModel
    private lateinit var observationEngine: ObservationEngine
    private lateinit var authorityEngine: AuthorityEngine
    private lateinit var verificationEngine: VerificationEngine
    private lateinit var recoveryEngine: RecoveryEngine
    private lateinit var memory: MemorySystem
    private lateinit var skillRegistry: SkillRegistry
    private lateinit var knowledgeBase: AppKnowledgeBase
    private lateinit var transitionGraph: TransitionGraph
    private lateinit var contextEngine: ContextEngine
    /**
     * Readable from outside but assignable only inside this object.
     */
    lateinit var eventQueue: AgentEventQueue
        private set
    lateinit var policyRegistry: PolicyRegistry
        private set
    private lateinit var actionEngine: ActionEngine
    lateinit var coordinator: JulietCoordinator
        private set

    // Getters
    fun getAppContext() = appContext
    /**
     * Like every getter here, this throws UninitializedPropertyAccessException if called before
     * init has assigned the field.
     */
    fun getPhoneModel() = phoneModel
    fun getObservationEngine() = observationEngine
    fun getAuthorityEngine() = authorityEngine
    fun getVerificationEngine() = verificationEngine
    fun getRecoveryEngine() = recoveryEngine
    fun getMemory() = memory
    fun getSkillRegistry() = skillRegistry
    fun getKnowledgeBase() = knowledgeBase
    fun getTransitionGraph() = transitionGraph
    fun getContextEngine() = contextEngine
    fun getActionEngine() = actionEngine

    /**
     * Becomes true only as the last step of init, after the agent loop has been started.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * Initialize all core systems and start the agent loop.
     * Does nothing if already initialized.
     */
    fun init(context: Context) {
        // A second call returns here without rebuilding anything, so the existing instances and
        // running loop stay in place.
        if (_isInitialized.value) {
            return
        }
        appContext = context.applicationContext

        // Construct in topological order using constructor injection
        phoneModel = PhoneModel()
        // ObservationEngine and VerificationEngine receive the same PhoneModel instance.
        observationEngine = ObservationEngine(phoneModel)
        authorityEngine = AuthorityEngine()
        verificationEngine = VerificationEngine(phoneModel)
        recoveryEngine = RecoveryEngine()
        memory = MemorySystem()
        skillRegistry = SkillRegistry()
        knowledgeBase = AppKnowledgeBase()
        transitionGraph = TransitionGraph()
        contextEngine = ContextEngine(memory)
        eventQueue = AgentEventQueue()
        policyRegistry = PolicyRegistry()

        // Read user preferences for the AI provider
        val prefs = appContext.getSharedPreferences("juliet_prefs", Context.MODE_PRIVATE)
        // The elvis fallbacks turn a null from getString into the same default used for a missing
        // key.
        val aiProvider = prefs.getString("ai_provider", "gemini") ?: "gemini"
        val geminiKey = prefs.getString("gemini_api_key", "") ?: ""
        val geminiModel = prefs.getString("gemini_model", GeminiProvider.DEFAULT_MODEL) ?: GeminiProvider.DEFAULT_MODEL
        val groqKey = prefs.getString("groq_api_key", "") ?: ""
        val groqModel = prefs.getString("groq_model", GroqProvider.DEFAULT_MODEL) ?: GroqProvider.DEFAULT_MODEL

        // Branches are tried top to bottom, and a blank key skips its provider. For example,
        // ai_provider "groq" with a blank Groq key and a set Gemini key falls through to the third
        // branch and yields GeminiProvider. With both keys blank, the mock provider is used.
        val providerToInject: ModelProvider = when {
            aiProvider == "gemini" && geminiKey.isNotBlank() -> 
                GeminiProvider(geminiKey, geminiModel)
            aiProvider == "groq" && groqKey.isNotBlank() -> 
                GroqProvider(groqKey, groqModel)
            // Default fallbacks
            geminiKey.isNotBlank() -> GeminiProvider(geminiKey, geminiModel)
            groqKey.isNotBlank() -> GroqProvider(groqKey, groqModel)
            else -> DeterministicMockProvider()
        }

        // Built last among the engines because it needs the context, PhoneModel, AuthorityEngine
        // and VerificationEngine created above.
        actionEngine = ActionEngine(appContext, phoneModel, authorityEngine, verificationEngine)
        coordinator = JulietCoordinator(
            phoneModel, observationEngine, actionEngine,
            authorityEngine, verificationEngine, recoveryEngine,
            memory, skillRegistry, providerToInject, eventQueue, policyRegistry,
            knowledgeBase, transitionGraph, contextEngine
        )

        // Start the agent lifecycle
        coordinator.startAgentLoop(applicationScope)

        // Set only after the loop has started, so observers of isInitialized see true once the
        // getters are usable.
        _isInitialized.value = true
    }

    /**
     * Calls made before init are ignored; init then picks its provider from preferences instead.
     */
    fun updateModelProvider(provider: ModelProvider) {
        if (_isInitialized.value) {
            coordinator.modelProvider = provider
        }
    }

    fun bindAccessibilityBridge(bridge: AccessibilityActionBridge) {
        if (_isInitialized.value) {
            actionEngine.setActionBridge(bridge)
        }
    }

    /**
     * Passing null clears the bridge; before init this call does nothing.
     */
    fun unbindAccessibilityBridge() {
        if (_isInitialized.value) {
            actionEngine.setActionBridge(null)
        }
    }
}
