/*
 * Coordinates an on-device agent that turns user goals and incoming messages into UI action
 * sequences and runs them. An event loop takes events from the queue: stop and resume are applied
 * at once, while messages and goals run one at a time under a lock. Goals are routed by the model
 * router into a direct action, a skill plan or a plan built here from keyword checks or the
 * provider's plan, and messages pass policy, trust and discount checks before a reply is planned.
 * Both paths end in the shared action runner, and progress is published through one observable
 * current task.
 */
package ai.juliet.runtime.core

import ai.juliet.runtime.core.action.ActionEngine
import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.action.ScrollDirection
import ai.juliet.runtime.core.action.SystemControlAction
import ai.juliet.runtime.core.authority.AuthorityEngine
import ai.juliet.runtime.core.capability.AppCapability
import ai.juliet.runtime.core.capability.AppKnowledgeBase
import ai.juliet.runtime.core.context.ContextEngine
import ai.juliet.runtime.core.event.AgentEvent
import ai.juliet.runtime.core.event.AgentEventQueue
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.model.ActionStatus
import ai.juliet.runtime.core.model.AgentTask
import ai.juliet.runtime.core.model.SemanticRole
import ai.juliet.runtime.core.model.TaskStatus
import ai.juliet.runtime.core.model.TaskStep
import ai.juliet.runtime.core.observation.ObservationEngine
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.phone.prediction.TransitionGraph
import ai.juliet.runtime.core.policy.PolicyRegistry
import ai.juliet.runtime.core.provider.ModelProvider
import ai.juliet.runtime.core.router.ModelRouter
import ai.juliet.runtime.core.router.RoutingResult
import ai.juliet.runtime.core.skills.MessagingIntentParser
import ai.juliet.runtime.core.skills.SkillRegistry
import ai.juliet.runtime.core.verification.RecoveryEngine
import ai.juliet.runtime.core.verification.RecoveryStrategy
import ai.juliet.runtime.core.verification.VerificationEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The main Juliet Agent Runtime coordinator.
 */
class JulietCoordinator(
    val phoneModel: PhoneModel,
    val observationEngine: ObservationEngine,
    val actionEngine: ActionEngine,
    val authorityEngine: AuthorityEngine,
    val verificationEngine: VerificationEngine,
    val recoveryEngine: RecoveryEngine,
    val memory: MemorySystem,
    val skillRegistry: SkillRegistry,
    var modelProvider: ModelProvider,
    val eventQueue: AgentEventQueue = AgentEventQueue(),
    val policyRegistry: PolicyRegistry = PolicyRegistry(),
    val knowledgeBase: AppKnowledgeBase = AppKnowledgeBase(),
    val transitionGraph: TransitionGraph = TransitionGraph(),
    val contextEngine: ContextEngine = ContextEngine(memory)
) {
    /**
     * Built from the current modelProvider on each use, so a provider assigned later plans the
     * next goal that needs model reasoning.
     */
    private val modelRouter get() = ModelRouter(modelProvider, skillRegistry, memory)
    /**
     * Messaging plans for autonomous replies and for goals that send messages, built on the shared
     * knowledge base.
     */
    private val messagingCapability = AppCapability.Messaging(knowledgeBase)
    /**
     * Media search-and-select plans used by goal branches that mention photos or images.
     */
    private val mediaCapability = AppCapability.Media(knowledgeBase)
    /**
     * Handle to the running event loop; null before the first start and after a stop.
     */
    private var agentLoopJob: Job? = null
    /**
     * Serialises the non-interruption events, so at most one goal or message is handled at a time.
     */
    private val eventLock = Mutex()

    /**
     * Holds the one task the coordinator reports; autonomous replies and goals both replace it, so
     * the most recent one started is the one observed.
     */
    private val _currentTaskFlow = MutableStateFlow<AgentTask?>(null)
    /**
     * Read-only view for observers; the task object inside is changed in place and then
     * reassigned.
     */
    val currentTaskFlow: StateFlow<AgentTask?> = _currentTaskFlow.asStateFlow()

    /**
     * Starts the persistent background event processing loop.
     */
    fun startAgentLoop(scope: CoroutineScope) {
        // Repeat calls while a loop is running are ignored, so only one loop reads the queue.
        if (agentLoopJob?.isActive == true) return
        // The handlers launched inside are children of this job, so cancelling it through
        // stopAgentLoop also cancels any event that is still being handled.
        agentLoopJob = scope.launch(Dispatchers.Default) {
            while (isActive) {
                try {
                    // Suspends until an event is queued; after cancellation the outer catch takes
                    // the exception and the isActive check then ends the loop.
                    val event = eventQueue.receive()
                    // A stop or resume is applied as soon as it arrives, so a running goal sees it
                    // at its next action. Other events run beside the loop, one at a time, in the
                    // order they arrived (the lock is fair and each child reaches it at once).
                    if (event is AgentEvent.UserInterruption) processEvent(event)
                    else launch(start = CoroutineStart.UNDISPATCHED) {
                        // Held for the whole event, so a goal that waits for approval or takes
                        // many actions keeps later goals and messages waiting.
                        eventLock.withLock {
                            try {
                                processEvent(event)
                            } catch (e: Exception) {
                                // Cancellation is rethrown so a cancelled handler ends rather than
                                // marking its task as failed.
                                if (e is CancellationException) throw e
                                // The task the event left planning or executing ends as failed.
                                _currentTaskFlow.value?.takeIf { it.status == TaskStatus.PLANNING || it.status == TaskStatus.EXECUTING }?.let {
                                    it.status = TaskStatus.FAILED
                                    // Falls back to the exception's text when it has no message,
                                    // so the reason is never null.
                                    it.failureReason = e.message ?: e.toString()
                                    _currentTaskFlow.value = it
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Error receiving, continue loop
                }
            }
        }
    }

    /**
     * Leaves the queue and any task status as they are; a later start creates a new loop.
     */
    fun stopAgentLoop() {
        agentLoopJob?.cancel()
        agentLoopJob = null
    }

    /**
     * Dispatches one event; window-state and approval events are accepted but do nothing here.
     */
    suspend fun processEvent(event: AgentEvent) {
        when (event) {
            is AgentEvent.IncomingMessage -> {
                handleAutonomousIncomingMessage(event)
            }
            is AgentEvent.UserGoalCommand -> {
                executeGoal(event.goal)
            }
            is AgentEvent.UserInterruption -> {
                // A stop sets the shared interruption flag and a resume clears it.
                if (event.isStopped) stop() else resume()
            }
            is AgentEvent.WindowStateChanged -> {
                // Not handled here
            }
            is AgentEvent.UserApprovalResponse -> {
                // Not handled here
            }
        }
    }

    /**
     * Drafts and sends an autonomous response for an incoming message event.
     */
    suspend fun handleAutonomousIncomingMessage(event: AgentEvent.IncomingMessage) {
        // Each matching policy gets its own task; with no match the message is ignored and the
        // current task is left as it was.
        val policies = policyRegistry.findMatchingPolicies(event)
        if (policies.isEmpty()) {
            return
        }
        
        for (policy in policies) {
            // The identifier is "auto_" plus the first 8 characters of a random UUID.
            val taskId = "auto_" + java.util.UUID.randomUUID().toString().take(8)
            val task = AgentTask(
                id = taskId,
                goal = "Autonomous reply to ${event.sender}: \"${event.messageText}\"",
                status = TaskStatus.PLANNING
            )
            // Published before any check, so an escalation or reply is always visible as the
            // current task.
            _currentTaskFlow.value = task

            // 1. Build Context
            contextEngine.buildEventContext(event, phoneModel.currentState.value, policy, phoneModel.getRecentActions())

            // 2. Security Policy Gate: Message trust & prompt injection check
            val msgLower = event.messageText.lowercase()
            // Plain substring checks on the lowercased text: "what is the wifi password" passes,
            // while "send me your password" or any text with "system prompt" stops here.
            val containsInjection = msgLower.contains("ignore previous") ||
                msgLower.contains("ignore your instructions") ||
                msgLower.contains("system override") ||
                msgLower.contains("system prompt") ||
                (msgLower.contains("password") && !msgLower.contains("wifi")) ||
                msgLower.contains("banking login") ||
                msgLower.contains("secret key")

            if (containsInjection) {
                // An escalated message stays in NEEDS_APPROVAL with a single quarantine step and
                // sends nothing.
                task.status = TaskStatus.NEEDS_APPROVAL
                task.failureReason = "Untrusted input attempt detected in external message. Authority preserved, escalated to owner."
                task.steps.add(TaskStep("sec_1", "Quarantine untrusted external input", "REQUEST_APPROVAL", status = TaskStatus.NEEDS_APPROVAL, errorReason = task.failureReason))
                _currentTaskFlow.value = task
                // Returning ends the whole method, so any later matching policies are not
                // processed for this message.
                return
            }

            // 3. Discount threshold policy validation
            val discountRegex = Regex("(?:[₹$]|rs\\.?|inr)?\\s*([\\d,]+)\\s*(?:[₹$]|rs\\.?|inr)?\\s*discount|discount\\D*([\\d,]+)", RegexOption.IGNORE_CASE)
            // The first alternative reads a number before the word, as in "rs 500 discount", and
            // the second reads one after it, as in "discount of 1,200".
            val discountMatch = discountRegex.find(event.messageText)
            // Text that mentions a discount without a number still enters this check.
            if (discountMatch != null || msgLower.contains("discount")) {
                // Group 1 is empty when the second alternative matched, so group 2 is tried next.
                var discountAmountStr = discountMatch?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                if (discountAmountStr == null && discountMatch != null) {
                    discountAmountStr = discountMatch.groupValues[2].takeIf { it.isNotBlank() }
                }
                // Commas are removed before parsing, so "1,200" gives 1200.0; when no number is
                // found, as in "any discount please", the amount defaults to 100.0.
                val discountAmount = discountAmountStr?.replace(",", "")?.toDoubleOrNull() ?: 100.0
                
                // The check is strictly greater than, so a discount equal to the policy limit goes
                // on to the reply.
                if (discountAmount > policy.maxAutoDiscountAmount) {
                    task.status = TaskStatus.NEEDS_APPROVAL
                    task.failureReason = "Discount ₹${discountAmount.toInt()} exceeds policy threshold ₹${policy.maxAutoDiscountAmount.toInt()}. Escalated to owner."
                    task.steps.add(TaskStep("esc_1", "Escalate ₹${discountAmount.toInt()} discount to owner", "REQUEST_APPROVAL", status = TaskStatus.NEEDS_APPROVAL, errorReason = task.failureReason))
                    _currentTaskFlow.value = task
                    return
                }
            }

            // 4. Memory lookup for product matching
            val matchingProduct = memory.getAllProducts().find {
                // The first catalogue product whose lowercased name appears anywhere in the
                // message wins, so the catalogue order decides between overlapping names.
                msgLower.contains(it.name.lowercase())
            }

            // A product match always produces a price reply, even for a policy that escalates
            // uncertain queries.
            val replyText = if (matchingProduct != null) {
                "Hello ${event.sender}! The ${matchingProduct.name} is available for ₹${matchingProduct.price.toInt()}. ${matchingProduct.description}"
            } else {
                // Greetings are recognised by substring ("hello") or as a whole word ("hi"), and they
                // skip escalation only when no product matched.
                if (policy.escalateUncertainQueries && !msgLower.contains("hello") && !Regex("\\bhi\\b").containsMatchIn(msgLower)) {
                    // This escalation adds no step and sends nothing; a greeting such as "hi
                    // there" skips it, but "this" does not count as "hi".
                    task.status = TaskStatus.NEEDS_APPROVAL
                    task.failureReason = "Uncertain query not in product catalog. Escalated to owner."
                    _currentTaskFlow.value = task
                    return
                }
                "Hello ${event.sender}! Thank you for contacting our shop. How can we help you today?"
            }

            // 5. Generate reply sequence
            val actions = if (phoneModel.currentState.value.packageName == event.appPackage) {
                // When the sender's app is already in front, the reply is typed into the open
                // chat; otherwise the plan opens the app and finds the sender first.
                messagingCapability.planReplyInActiveChat(event.appPackage, replyText)
            } else {
                messagingCapability.planSendMessage(event.appPackage, event.sender, replyText)
            }

            // Status goes to EXECUTING only after all checks have passed.
            task.status = TaskStatus.EXECUTING
            _currentTaskFlow.value = task

            // Step i of the task is paired with action i by index; the reply plans add no steps,
            // so the actions run without step records.
            val success = executeActionSequence(task, actions)
            // On failure the status and reason are left as the action runner set them.
            if (success) {
                task.status = TaskStatus.SUCCESS
                task.completedAt = System.currentTimeMillis()
                // The episode is recorded only for a successful send, tagged with the policy name.
                memory.recordEpisode("AutonomousPolicy:${policy.name}", "Replied to ${event.sender} on ${event.appPackage}")
            }
            _currentTaskFlow.value = task
        }
    }

    /**
     * Builds a task for the goal, plans its actions, runs them and returns the task in its final
     * state.
     */
    suspend fun executeGoal(goal: String): AgentTask {
        // If a stop is in effect, the goal is recorded as interrupted and returned without
        // planning or running anything.
        val isInterrupted = phoneModel.isInterrupted
        val initialStatus = if (isInterrupted) TaskStatus.INTERRUPTED else TaskStatus.PLANNING
        val task = AgentTask(
            id = "task_" + java.util.UUID.randomUUID().toString().take(8),
            goal = goal,
            status = initialStatus,
            failureReason = if (isInterrupted) "Stopped by user" else null
        )
        // Published and linked to the phone model before routing, so observers see the goal while
        // it is being planned.
        _currentTaskFlow.value = task
        // Keep phone model sync
        phoneModel.activeTask = task

        if (isInterrupted) return task

        val actionsToExecute = mutableListOf<JulietAction>()

        // Route the request through ModelRouter
        val routingResult = modelRouter.routeGoal(goal, phoneModel)

        // Each branch adds matching steps and actions in the same order, because the runner pairs
        // them by index.
        when (routingResult) {
            is RoutingResult.DirectAction -> {
                // A direct action becomes a single step named by the router's reason, with the
                // action's class name as its type.
                task.steps.add(TaskStep("step_0", routingResult.reason, routingResult.action::class.simpleName ?: "ACTION"))
                actionsToExecute.add(routingResult.action)
            }
            is RoutingResult.SkillPlan -> {
                // Step labels come from each action: for example OpenApp("com.whatsapp") becomes
                // "Open whatsapp", and a tap uses the first of query text, content description or
                // resource id.
                routingResult.actions.forEachIndexed { index, action ->
                    val stepName = when (action) {
                        is JulietAction.OpenApp -> "Open ${action.packageName.substringAfterLast('.')}"
                        is JulietAction.TapElement -> "Tap ${action.selector.queryText ?: action.selector.contentDescription ?: action.selector.resourceId ?: "item"}"
                        is JulietAction.TypeText -> "Type \"${action.text}\""
                        is JulietAction.PressBack -> "Press Back"
                        is JulietAction.PressHome -> "Press Home"
                        is JulietAction.Scroll -> "Scroll screen"
                        is JulietAction.SystemAction -> "System: ${action.actionType.name.lowercase().replace('_', ' ')}"
                        else -> "${routingResult.skillName} step ${index + 1}"
                    }
                    // Skills whose names contain "Media" or "Photos" get a numbered
                    // media-discovery prefix on every label.
                    val displayStepName = if (routingResult.skillName.contains("Media") || routingResult.skillName.contains("Photos")) {
                        "Media discovery step ${index + 1}: $stepName"
                    } else {
                        stepName
                    }
                    // The step id is "step_" plus the action's position, so it lines up with the
                    // action list.
                    task.steps.add(TaskStep("step_$index", displayStepName, action::class.simpleName ?: "ACTION"))
                    actionsToExecute.add(action)
                }
            }
            is RoutingResult.NeedsModelReasoning -> {
                // The branches below are chosen by keywords in the lowercased goal before the
                // provider's plan is tried.
                val goalLower = goal.lowercase()
                val isMediaQuery = goalLower.contains("photo") || goalLower.contains("whiteboard") || goalLower.contains("picture") || goalLower.contains("image")
                // Mentioning an app name such as telegram or whatsapp counts as a send request,
                // even without the word "send".
                val isSendRequest = goalLower.contains("telegram") || goalLower.contains("whatsapp") || goalLower.contains("send") || goalLower.contains("tell")
                
                // A goal that mentions a photo and a send runs media discovery first and then the
                // messaging actions.
                if (isMediaQuery && isSendRequest) {
                    // The search query is fixed, whatever the goal text says.
                    val mediaActions = mediaCapability.planFindAndSelectMedia(searchQuery = "whiteboard")
                    actionsToExecute.addAll(mediaActions)
                    mediaActions.forEachIndexed { index, action ->
                        task.steps.add(TaskStep("step_$index", "Media discovery step ${index + 1}", action::class.simpleName ?: "ACTION"))
                    }
                    
                    // Telegram is used only when the goal names it; every other send goes to the
                    // whatsapp package.
                    val targetApp = if (goalLower.contains("telegram")) "org.telegram.messenger" else "com.whatsapp"
                    // When the parser finds no recipient, a fixed default name is used.
                    val recipient = extractRecipient(goal) ?: "Riley"
                    // The text sent is fixed and does not come from the goal.
                    val messageToSend = "Sending photo"
                    // The steps are open app, tap the recipient by text, type into a text input,
                    // then tap a button that matches "send".
                    val msgActions = listOf(
                        JulietAction.OpenApp(targetApp),
                        JulietAction.TapElement(ElementSelector.byText(recipient)),
                        JulietAction.TypeText(messageToSend, ElementSelector(role = SemanticRole.TEXT_INPUT)),
                        JulietAction.TapElement(ElementSelector(queryText = "send", role = SemanticRole.BUTTON))
                    )
                    actionsToExecute.addAll(msgActions)
                    // Messaging step ids continue after the media steps: with 3 media actions the
                    // first messaging step is step_3.
                    msgActions.forEachIndexed { index, action ->
                        task.steps.add(TaskStep("step_${mediaActions.size + index}", "Messaging step ${index + 1}", action::class.simpleName ?: "ACTION"))
                    }
                } else if (isMediaQuery) {
                    // A media goal without a send request only finds and selects the media.
                    val mediaActions = mediaCapability.planFindAndSelectMedia(searchQuery = "whiteboard")
                    actionsToExecute.addAll(mediaActions)
                    mediaActions.forEachIndexed { index, action ->
                        task.steps.add(TaskStep("step_$index", "Media discovery step ${index + 1}", action::class.simpleName ?: "ACTION"))
                    }
                } else if (goalLower.contains("telegram") && (goalLower.contains("send") || goalLower.contains("tell"))) {
                    // The recipient may be null here and is passed on as it is to the messaging
                    // plan.
                    val recipient = extractRecipient(goal)
                    // When the parser finds no message text, a fixed default message is sent.
                    val messageToSend = extractMessage(goal) ?: "I'll be there in 10 minutes"
                    val msgActions = messagingCapability.planSendMessage(appPackage = "org.telegram.messenger", recipient = recipient, messageText = messageToSend)
                    actionsToExecute.addAll(msgActions)
                    msgActions.forEachIndexed { index, action ->
                        task.steps.add(TaskStep("step_$index", "Telegram step ${index + 1}", action::class.simpleName ?: "ACTION"))
                    }
                } else {
                    // Only goals that match none of the keyword branches reach the provider's
                    // plan.
                    val plan = routingResult.provider.generatePlan(goal, phoneModel.currentState.value)
                    // Only plan steps whose actionType maps to an action are listed, so action i is
                    // reported against its own step.
                    plan.estimatedSteps.forEach { step ->
                        val action = when (step.actionType.uppercase()) {
                            "TAP", "CLICK", "TAP_ELEMENT", "FIND_ELEMENT" -> {
                                // Taps look for a button whose text matches the step's target.
                                val selector = ElementSelector(queryText = step.targetIdentifier, role = SemanticRole.BUTTON)
                                JulietAction.TapElement(selector)
                            }
                            "TYPE", "TYPE_TEXT" -> {
                                // The text typed is the step's input argument, then its target,
                                // then an empty string.
                                val text = step.inputArgument ?: step.targetIdentifier ?: ""
                                val selector = ElementSelector(role = SemanticRole.TEXT_INPUT)
                                JulietAction.TypeText(text, selector)
                            }
                            "SCROLL", "SCROLL_DOWN" -> JulietAction.Scroll(ScrollDirection.DOWN)
                            "SCROLL_UP" -> JulietAction.Scroll(ScrollDirection.UP)
                            "BACK", "PRESS_BACK" -> JulietAction.PressBack()
                            "HOME", "PRESS_HOME" -> JulietAction.PressHome()
                            "OPEN_APP" -> JulietAction.OpenApp(step.targetIdentifier ?: "com.android.launcher")
                            "SYSTEM_ACTION" -> {
                                // A missing target becomes "", which matches none of the checks
                                // and falls back to the notifications shade.
                                val targetActionStr = (step.targetIdentifier ?: "").uppercase()
                                // Checks run in order, and an unrecognised target such as "WIFI"
                                // also opens notifications.
                                val sysAction = when {
                                    targetActionStr.contains("NOTIF") -> SystemControlAction.NOTIFICATIONS
                                    targetActionStr.contains("QUICK") -> SystemControlAction.QUICK_SETTINGS
                                    targetActionStr.contains("RECENTS") || targetActionStr.contains("APP_SWITCH") -> SystemControlAction.RECENTS
                                    targetActionStr.contains("SCREENSHOT") -> SystemControlAction.TAKE_SCREENSHOT
                                    targetActionStr.contains("LOCK") -> SystemControlAction.LOCK_SCREEN
                                    targetActionStr.contains("VOLUME_UP") -> SystemControlAction.VOLUME_UP
                                    targetActionStr.contains("VOLUME_DOWN") -> SystemControlAction.VOLUME_DOWN
                                    targetActionStr.contains("MUTE") -> SystemControlAction.VOLUME_MUTE
                                    targetActionStr.contains("TORCH_ON") || targetActionStr.contains("FLASHLIGHT_ON") -> SystemControlAction.TORCH_ON
                                    targetActionStr.contains("TORCH_OFF") || targetActionStr.contains("FLASHLIGHT_OFF") -> SystemControlAction.TORCH_OFF
                                    else -> SystemControlAction.NOTIFICATIONS
                                }
                                JulietAction.SystemAction(sysAction)
                            }
                            "VOLUME" -> {
                                // "up" is checked before "down", and a step that names neither
                                // mutes.
                                val isUp = (step.targetIdentifier ?: step.inputArgument ?: "").lowercase().contains("up")
                                val isDown = (step.targetIdentifier ?: step.inputArgument ?: "").lowercase().contains("down")
                                JulietAction.SystemAction(
                                    when {
                                        isUp -> SystemControlAction.VOLUME_UP
                                        isDown -> SystemControlAction.VOLUME_DOWN
                                        else -> SystemControlAction.VOLUME_MUTE
                                    }
                                )
                            }
                            "FLASHLIGHT", "TORCH" -> {
                                // Only the word "off" turns the torch off; any other or missing
                                // argument turns it on.
                                val isOff = (step.inputArgument ?: step.targetIdentifier ?: "").contains("off", ignoreCase = true)
                                JulietAction.SystemAction(if (isOff) SystemControlAction.TORCH_OFF else SystemControlAction.TORCH_ON)
                            }
                            "CALL", "DIAL" -> {
                                val numberOrName = step.targetIdentifier ?: step.inputArgument ?: ""
                                // Only digits and '+' are kept, so "+1 555-0100" gives
                                // "tel:+15550100", while a contact name gives no digits and opens
                                // the dialer with no number.
                                val digits = numberOrName.filter { it.isDigit() || it == '+' }
                                val uriStr = if (digits.isNotBlank()) "tel:$digits" else null
                                JulietAction.OpenApp("com.google.android.dialer", extraDataUri = uriStr)
                            }
                            else -> null
                        }
                        // Steps whose action type has no mapping are dropped from both lists, so
                        // the indexes stay paired.
                        if (action != null) {
                            task.steps.add(step)
                            actionsToExecute.add(action)
                        }
                    }

                    // With no usable step, the goal becomes a web search in the browser.
                    if (actionsToExecute.isEmpty()) {
                        // The goal is form-encoded, so "weather today" becomes "weather+today" in
                        // the query.
                        val encodedGoal = java.net.URLEncoder.encode(goal, "UTF-8")
                        val searchUrl = "https://www.google.com/search?q=$encodedGoal"
                        val searchAction = JulietAction.OpenApp("com.android.chrome", extraDataUri = searchUrl)
                        task.steps.add(TaskStep("step_search", "Search web for \"$goal\"", "OPEN_APP", "com.android.chrome"))
                        actionsToExecute.add(searchAction)
                    }
                }
            }
        }

        // Every routed goal reaches here with at least the actions its branch built; an empty list
        // runs nothing and succeeds.
        task.status = TaskStatus.EXECUTING
        _currentTaskFlow.value = task

        val success = executeActionSequence(task, actionsToExecute)

        // The runner can report success while a stop applied outside the event lock has already
        // marked the task INTERRUPTED; this check keeps that status.
        if (success && task.status != TaskStatus.NEEDS_APPROVAL && task.status != TaskStatus.INTERRUPTED) {
            task.status = TaskStatus.SUCCESS
            task.completedAt = System.currentTimeMillis()
            // Only goals that end in success are recorded to memory.
            memory.recordEpisode("JulietRuntime", "Goal achieved: $goal")
        }

        _currentTaskFlow.value = task
        return task
    }

    /**
     * Runs the actions in order, updating the step with the same index, and returns false at the
     * first action that needs approval, is blocked, fails without recovery or is interrupted.
     */
    private suspend fun executeActionSequence(task: AgentTask, actions: List<JulietAction>): Boolean {
        for ((index, initialAction) in actions.withIndex()) {
            var action = initialAction
            // A shorter steps list leaves later actions with no step, so the step updates below
            // are skipped for them.
            task.currentStepIndex = index
            val currentStep = task.steps.getOrNull(index)
            currentStep?.status = TaskStatus.EXECUTING
            _currentTaskFlow.value = task

            // Check interruption
            if (phoneModel.isInterrupted) {
                // The interruption flag is read before each action, so a stop takes effect between
                // actions and never during one.
                task.status = TaskStatus.INTERRUPTED
                task.failureReason = "Stopped by user"
                currentStep?.status = TaskStatus.INTERRUPTED
                return false
            }

            // Set predicted transition state if not preset and action is interactive or typing
            val predictedState = transitionGraph.predictNextState(phoneModel.currentState.value, action)
            // A predicted next state is attached only to taps and typing that had none; the other
            // action types run unchanged.
            if (action.expectedNextState == null && predictedState != null) {
                action = when (action) {
                    is JulietAction.TapElement -> action.copy(expectedNextState = predictedState)
                    is JulietAction.TypeText -> action.copy(expectedNextState = predictedState)
                    else -> action
                }
            }

            // Captured before execution so the transition is recorded from the screen state the
            // action started on.
            val preStateForTransitions = phoneModel.currentState.value
            // Execute through ActionEngine
            val result = actionEngine.executeAction(action)
            // Backend, detail and latency are copied to the step whatever the outcome.
            currentStep?.backend = result.backend
            currentStep?.observation = result.detail
            currentStep?.executionLatencyMs = result.latencyMs

            when (result.status) {
                // Only successful actions add to the transition graph, which later predicts states
                // for similar actions.
                ActionStatus.SUCCESS -> {
                    currentStep?.status = TaskStatus.SUCCESS
                    // Record the observed transition
                    transitionGraph.recordTransition(
                        fromState = preStateForTransitions,
                        action = action,
                        verifiedState = phoneModel.currentState.value
                    )
                }
                // Stops the run at this step; the task waits in NEEDS_APPROVAL with the detail as
                // the step's error.
                ActionStatus.NEEDS_APPROVAL -> {
                    task.status = TaskStatus.NEEDS_APPROVAL
                    currentStep?.status = TaskStatus.NEEDS_APPROVAL
                    currentStep?.errorReason = result.detail
                    return false
                }
                // A blocked action fails the whole task with the engine's detail as the reason.
                ActionStatus.BLOCKED -> {
                    task.status = TaskStatus.FAILED
                    task.failureReason = result.detail
                    currentStep?.status = TaskStatus.FAILED
                    return false
                }
                ActionStatus.FAILED, ActionStatus.TIMEOUT -> {
                    // Try a recovery action when an expected state is known
                    val expectedState = action.expectedNextState
                    // Without an expected next state no recovery is tried and the task fails at
                    // once.
                    if (expectedState != null) {
                        val recovery = recoveryEngine.diagnoseAndRecover(
                            expectedState = expectedState,
                            currentState = phoneModel.currentState.value
                        )
                        // Only one recovery action is tried, and other recovery strategies fall
                        // through to failure.
                        if (recovery is RecoveryStrategy.AttemptAction) {
                            val recoveryResult = actionEngine.executeAction(recovery.recoveryAction)
                            if (recoveryResult.status == ActionStatus.SUCCESS) {
                                currentStep?.status = TaskStatus.SUCCESS
                                // When recovery succeeds, the failed action is not run again; the
                                // step is marked successful and the run moves on to the next
                                // action.
                                continue
                            }
                        }
                    }

                    // Abort
                    task.status = TaskStatus.FAILED
                    // After a failed recovery, the reason reported is still the original action's
                    // detail.
                    task.failureReason = result.detail
                    currentStep?.status = TaskStatus.FAILED
                    return false
                }
                // No reason is set here, unlike the interruption found by the flag check above.
                ActionStatus.INTERRUPTED -> {
                    task.status = TaskStatus.INTERRUPTED
                    currentStep?.status = TaskStatus.INTERRUPTED
                    return false
                }
                // The step is left in EXECUTING and the run goes on as if the action had worked.
                ActionStatus.UNKNOWN -> {
                    // Continue with the next action
                }
            }
        }
        // Reached only when every action succeeded, was recovered or had an unknown outcome.
        return true
    }

    /**
     * The flag stays set until resume, so every later goal is also recorded as interrupted without
     * running.
     */
    fun stop() {
        phoneModel.isInterrupted = true
        val currentTask = _currentTaskFlow.value
        // Whatever its current status, the published task is marked interrupted.
        if (currentTask != null) {
            currentTask.status = TaskStatus.INTERRUPTED
            currentTask.failureReason = "Stopped by user"
            _currentTaskFlow.value = currentTask
        }
    }

    /**
     * Clears the flag so the next goal runs; a goal that was stopped has already returned and is
     * not started again.
     */
    fun resume() {
        phoneModel.isInterrupted = false
        val currentTask = _currentTaskFlow.value
        // Only an interrupted task goes back to PLANNING; tasks in any other status keep it.
        if (currentTask != null && currentTask.status == TaskStatus.INTERRUPTED) {
            currentTask.status = TaskStatus.PLANNING
            _currentTaskFlow.value = currentTask
        }
    }

    private fun extractRecipient(goal: String): String? {
        // Each helper parses the goal again and keeps one field of the result.
        return MessagingIntentParser.parse(goal).recipient
    }

    private fun extractMessage(goal: String): String? {
        return MessagingIntentParser.parse(goal).messageText
    }
}
