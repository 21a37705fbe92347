package ai.juliet.runtime.core.action

import ai.juliet.runtime.core.authority.AuthorityDecision
import ai.juliet.runtime.core.authority.AuthorityEngine
import ai.juliet.runtime.core.model.ActionResult
import ai.juliet.runtime.core.model.ActionStatus
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.model.SemanticNode
import ai.juliet.runtime.core.model.SemanticRole
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.verification.VerificationEngine
import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri

/**
 * Runs one action. The authority engine decides first. With an accessibility bridge bound the
 * action is performed on the device; without one (Preview Mode) a deterministic simulator changes
 * the phone model's screen the way the action would. The action's expected state is then verified.
 */
class ActionEngine(
    private val context: Context,
    private val phoneModel: PhoneModel,
    private val authorityEngine: AuthorityEngine,
    private val verificationEngine: VerificationEngine
) {
    companion object {
        const val LIVE_BACKEND = "Live Android Accessibility Service"
        const val SIMULATOR_BACKEND = "Deterministic Simulator"
        private const val LAUNCHER = "com.android.launcher"
        private const val MAIN = "Main"
        private const val SEARCH = "Search"
        private const val CONVERSATION = "Conversation"
        private val SEARCH_LABELS = mapOf(
            "com.google.android.apps.maps" to "Search here",
            "com.instagram.android" to "Search and explore",
            "com.google.android.dialer" to "Search contacts",
            "com.google.android.contacts" to "Search contacts",
            "com.android.vending" to "Search Google Play"
        )
    }

    @Volatile
    private var actionBridge: AccessibilityActionBridge? = null

    /** Messages sent in the simulator, keyed "package/conversation title". */
    private val simulatedConversations = mutableMapOf<String, List<String>>()

    fun setActionBridge(bridge: AccessibilityActionBridge?) {
        actionBridge = bridge
    }

    suspend fun executeAction(action: JulietAction): ActionResult {
        when (val decision = authorityEngine.evaluate(action)) {
            is AuthorityDecision.RequiresUserApproval -> return ActionResult(ActionStatus.NEEDS_APPROVAL, detail = decision.reason)
            is AuthorityDecision.Denied -> return ActionResult(ActionStatus.BLOCKED, detail = decision.reason)
            AuthorityDecision.Approved -> Unit
        }
        val startTime = System.currentTimeMillis()
        phoneModel.recordAction(action)
        val bridge = actionBridge
        val failure = if (bridge == null) simulate(action) else try {
            perform(bridge, action)
        } catch (e: Exception) {
            "${action::class.simpleName} failed: ${e.message}"
        }
        val expected = action.expectedNextState
        val result = when {
            failure != null -> ActionResult(ActionStatus.FAILED, detail = failure)
            expected == null -> phoneModel.currentState.value.let { ActionResult(ActionStatus.SUCCESS, detail = describe(it), observedState = it) }
            else -> verificationEngine.verifyExpectedState(expected, (action as? JulietAction.WaitForState)?.timeoutMs ?: 3000).let {
                if (it.status == ActionStatus.SUCCESS) it.copy(detail = "${it.observedState?.let(::describe)} | ${it.detail}") else it
            }
        }
        return result.copy(latencyMs = System.currentTimeMillis() - startTime, backend = if (bridge == null) SIMULATOR_BACKEND else LIVE_BACKEND)
    }

    private fun describe(state: PhoneState): String =
        "Screen: ${state.packageName}, ${state.allNodes.size} elements" + (state.findEditableInput()?.text?.let { ", input='$it'" } ?: "")

    private fun failIf(failed: Boolean, reason: String): String? = if (failed) reason else null

    /**
     * Performs the action on the device and returns why it failed, or null.
     */
    private suspend fun perform(bridge: AccessibilityActionBridge, action: JulietAction): String? {
        return when (action) {
            is JulietAction.OpenApp -> {
                val intent = if (action.extraDataUri != null) Intent(Intent.ACTION_VIEW, Uri.parse(action.extraDataUri))
                    else context.packageManager.getLaunchIntentForPackage(action.packageName)
                        ?: return "App ${action.packageName} is not installed or cannot be launched"
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                null
            }
            is JulietAction.TapElement -> {
                val node = bridge.findNodesBySelector(action.selector).getOrNull(action.selector.index)
                val bounds = action.fallbackCoordinates
                when {
                    node != null -> failIf(!bridge.clickNode(node), "Click on ${action.selector} was rejected")
                    bounds != null -> failIf(!bridge.clickAtCoordinates((bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f), "Tap at $bounds was rejected")
                    else -> "No element matches ${action.selector}"
                }
            }
            is JulietAction.TypeText -> typeText(bridge, action.targetSelector, action.text, action.clearFirst)
            is JulietAction.ClearText -> typeText(bridge, action.targetSelector, "", false)
            is JulietAction.Scroll -> {
                val node = bridge.findNodesBySelector(action.targetSelector ?: ElementSelector()).firstOrNull { it.isScrollable }
                    ?: return "No scrollable element on screen"
                val forward = action.direction == ScrollDirection.DOWN || action.direction == ScrollDirection.RIGHT
                failIf(!bridge.scrollNode(node, forward), "Scroll ${action.direction} was rejected")
            }
            is JulietAction.PressBack -> failIf(!bridge.performGlobalBack(), "Back was rejected")
            is JulietAction.PressHome -> failIf(!bridge.performGlobalHome(), "Home was rejected")
            is JulietAction.SystemAction -> systemAction(bridge, action.actionType)
            else -> null
        }
    }

    private suspend fun typeText(bridge: AccessibilityActionBridge, selector: ElementSelector?, text: String, clearFirst: Boolean): String? {
        val node = selector?.let { bridge.findNodesBySelector(it).getOrNull(it.index) }
            ?: bridge.findNodesBySelector(ElementSelector()).firstOrNull { it.isEditable }
            ?: return "No text field on screen"
        if (clearFirst) bridge.setTextOnNode(node, "")
        return failIf(!bridge.setTextOnNode(node, text), "Typing into the text field was rejected")
    }

    private fun systemAction(bridge: AccessibilityActionBridge, type: SystemControlAction): String? {
        val globalAction = when (type) {
            SystemControlAction.NOTIFICATIONS -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            SystemControlAction.QUICK_SETTINGS -> AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
            SystemControlAction.RECENTS -> AccessibilityService.GLOBAL_ACTION_RECENTS
            SystemControlAction.TAKE_SCREENSHOT -> AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT
            SystemControlAction.LOCK_SCREEN -> AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
            SystemControlAction.VOLUME_UP, SystemControlAction.VOLUME_DOWN, SystemControlAction.VOLUME_MUTE -> {
                val direction = when (type) {
                    SystemControlAction.VOLUME_UP -> AudioManager.ADJUST_RAISE
                    SystemControlAction.VOLUME_DOWN -> AudioManager.ADJUST_LOWER
                    else -> AudioManager.ADJUST_MUTE
                }
                context.getSystemService(AudioManager::class.java).adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
                return null
            }
            SystemControlAction.TORCH_ON, SystemControlAction.TORCH_OFF -> {
                val camera = context.getSystemService(CameraManager::class.java)
                val cameraId = camera.cameraIdList.firstOrNull { camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
                    ?: return "No camera with a flash"
                camera.setTorchMode(cameraId, type == SystemControlAction.TORCH_ON)
                return null
            }
        }
        return failIf(!bridge.executeGlobalAction(globalAction), "System action $type was rejected")
    }

    /**
     * Preview Mode: changes the simulated screen the way the action changes the real one and
     * returns why it could not, or null. Tapping search opens a search screen whose rows are the
     * typed query; tapping a row opens its conversation; send adds the typed text to it.
     */
    private fun simulate(action: JulietAction): String? {
        val state = phoneModel.currentState.value.let { if (it.rootNode == null) screen(it.packageName) else it }
        val pkg = state.packageName
        val title = state.windowTitle ?: pkg.substringAfterLast('.')
        val nodes = state.allNodes
        val input = state.findEditableInput()
        val next = when (action) {
            is JulietAction.OpenApp -> screen(action.packageName, input = action.extraDataUri)
            is JulietAction.PressHome -> screen(LAUNCHER)
            is JulietAction.PressBack -> if (state.activityName == MAIN) screen(LAUNCHER) else screen(pkg)
            is JulietAction.TapElement -> {
                val target = nodes.filter { action.selector.matches(it) }.getOrNull(action.selector.index)
                    ?: return "No element matches ${action.selector}"
                val draft = input?.text
                when {
                    target.role == SemanticRole.LIST_ITEM && state.activityName != CONVERSATION -> conversation(pkg, target.label)
                    target.id.endsWith("/send") && !draft.isNullOrBlank() -> {
                        simulatedConversations["$pkg/$title"] = simulatedConversations["$pkg/$title"].orEmpty() + draft
                        conversation(pkg, title)
                    }
                    target.id.endsWith("/search") || (target.isEditable && state.activityName == MAIN) -> screen(pkg, SEARCH, "Search", emptyList())
                    else -> state
                }
            }
            is JulietAction.TypeText, is JulietAction.ClearText -> {
                if (input == null) return "No text field on screen"
                val text = (action as? JulietAction.TypeText)?.text.orEmpty()
                val rows = if (state.activityName == SEARCH) listOf(text).filter { it.isNotBlank() }
                    else nodes.filter { it.role == SemanticRole.LIST_ITEM }.map { it.label }
                screen(pkg, state.activityName ?: MAIN, title, rows, text)
            }
            else -> state
        }
        phoneModel.updateState(next)
        return null
    }

    private fun conversation(pkg: String, title: String) =
        screen(pkg, CONVERSATION, title, simulatedConversations["$pkg/$title"].orEmpty())

    /**
     * The one generic screen every simulated app shows: title, search button, list rows, a photo,
     * a text field and a send button (and a shutter in camera apps).
     */
    private fun screen(
        pkg: String,
        activity: String = MAIN,
        title: String = pkg.substringAfterLast('.'),
        rows: List<String> = if (pkg.contains("settings")) listOf("Network & internet", "Connected devices", "Battery", "Display") else listOf("Item 1", "Item 2", "Item 3"),
        input: String? = null
    ): PhoneState {
        fun node(name: String, role: SemanticRole, text: String? = null, description: String? = null, children: List<SemanticNode> = emptyList()) =
            SemanticNode("$pkg:id/$name", role, text, description, isClickable = role != SemanticRole.HEADER && role != SemanticRole.CONTAINER,
                isEditable = role == SemanticRole.TEXT_INPUT, isScrollable = name == "list", children = children)
        val rowName = if (activity == CONVERSATION) "message" else "conversations_row"
        return PhoneState(pkg, activity, title, rootNode = node("content", SemanticRole.CONTAINER, children = listOfNotNull(
            node("title", SemanticRole.HEADER, title),
            node("search", SemanticRole.BUTTON, "Search", SEARCH_LABELS[pkg] ?: "Search"),
            node("list", SemanticRole.CONTAINER, children = rows.mapIndexed { i, row -> node("${rowName}_$i", SemanticRole.LIST_ITEM, row) }),
            node("thumbnail", SemanticRole.IMAGE, description = "Photo"),
            if (pkg.contains("camera")) node("shutter", SemanticRole.BUTTON, description = "Shutter") else null,
            node(if (activity == CONVERSATION) "entry" else "search_box_text", SemanticRole.TEXT_INPUT, input),
            node("send", SemanticRole.BUTTON, description = "Send")
        )))
    }
}
