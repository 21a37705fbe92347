/*
 * Exercises ActionEngine in three settings: its authority check before any backend runs, a live
 * backend driven through a recording AccessibilityActionBridge, and the built-in simulator used
 * when no bridge is set. The engine, its AuthorityEngine and its VerificationEngine share one
 * PhoneModel, so each test can read back which actions the engine recorded. Every action goes
 * through run, which blocks on the suspending executeAction, and a test that wants the live
 * backend sets its bridge before its first run.
 */
package ai.juliet.runtime.core.action

import ai.juliet.runtime.core.authority.AuthorityEngine
import ai.juliet.runtime.core.model.ActionStatus
import ai.juliet.runtime.core.model.NodeBounds
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.verification.VerificationEngine
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phoneModel = PhoneModel()
    /**
     * VerificationEngine gets the same PhoneModel as the engine, so checks and recorded actions
     * concern one model.
     */
    private val engine = ActionEngine(app, phoneModel, AuthorityEngine(), VerificationEngine(phoneModel))

    /** Records what the engine asks of the accessibility service; nodes match by text. */
    private class FakeBridge(private val nodes: List<AccessibilityNodeInfo> = emptyList()) : AccessibilityActionBridge {
        // Each string names the bridge call and its argument, so the asserted lists fix both the
        // order of calls and what they acted on.
        val calls = mutableListOf<String>()
        override fun performGlobalHome() = calls.add("home")
        override fun performGlobalBack() = calls.add("back")
        override fun executeGlobalAction(actionId: Int) = calls.add("global $actionId")
        // A selector without queryText matches every node, so the engine itself must pick the
        // editable or scrollable node for typing and scrolling. index is not applied here, which
        // leaves picking among matches to the engine.
        override suspend fun findNodesBySelector(selector: ElementSelector) =
            nodes.filter { selector.queryText == null || it.text?.contains(selector.queryText) == true }
        override fun setTextOnNode(node: AccessibilityNodeInfo, text: String) = calls.add("set '$text' on ${node.viewIdResourceName}")
        override fun clickNode(node: AccessibilityNodeInfo) = calls.add("click ${node.text}")
        override fun clickAtCoordinates(x: Float, y: Float) = calls.add("tap $x,$y")
        override fun scrollNode(node: AccessibilityNodeInfo, forward: Boolean) = calls.add("scroll ${node.viewIdResourceName} $forward")
    }

    /**
     * Builds a detached node whose id becomes viewIdResourceName, which the recorded set-text and
     * scroll calls print.
     */
    private fun node(text: String?, id: String, editable: Boolean = false, scrollable: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply { this.text = text; viewIdResourceName = id; isEditable = editable; isScrollable = scrollable }

    /**
     * executeAction suspends, so each step blocks the test thread until the engine returns its
     * result.
     */
    private fun run(action: JulietAction) = runBlocking { engine.executeAction(action) }

    @Test
    fun authorityDecidesBeforeAnythingRuns() {
        // A payment package is held for approval, not launched.
        val payment = run(JulietAction.OpenApp("net.one97.paytm"))
        assertEquals(ActionStatus.NEEDS_APPROVAL, payment.status)
        assertEquals("Target application 'net.one97.paytm' is a protected financial/payment app.", payment.detail)
        // Text carrying a one-time code is blocked outright. The null backend and the empty
        // recent-actions list show that no backend was reached.
        val otp = run(JulietAction.TypeText("Your OTP is 482913"))
        assertEquals(ActionStatus.BLOCKED, otp.status)
        assertTrue(otp.detail!!.startsWith("Blocked by safety policy"))
        assertNull(otp.backend)
        assertTrue(phoneModel.getRecentActions().isEmpty())
    }

    @Test
    fun liveBridgeLaunchesAppsAndReachesGlobalActions() {
        val component = ComponentName("com.whatsapp", "com.whatsapp.Main")
        // The package manager gets a launcher activity for this package, so the engine can resolve
        // a launch intent; the absent package below has none and fails.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val bridge = FakeBridge()
        engine.setActionBridge(bridge)

        // expectedNextState is null, so no post-action state is expected of the live launch.
        val opened = run(JulietAction.OpenApp("com.whatsapp", expectedNextState = null))
        assertEquals(ActionStatus.SUCCESS, opened.status)
        assertEquals(ActionEngine.LIVE_BACKEND, opened.backend)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", launch.component?.packageName ?: launch.`package`)
        // The launch comes from an application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With extraDataUri the engine starts an ACTION_VIEW intent on that URI instead of a plain
        // launch.
        run(JulietAction.OpenApp("com.google.android.dialer", extraDataUri = "tel:5550100", expectedNextState = null))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:5550100", dial.action to dial.dataString)

        val missing = run(JulietAction.OpenApp("com.example.absent", expectedNextState = null))
        assertEquals(ActionStatus.FAILED, missing.status)
        assertEquals("App com.example.absent is not installed or cannot be launched", missing.detail)

        run(JulietAction.PressBack())
        run(JulietAction.PressHome())
        run(JulietAction.SystemAction(SystemControlAction.NOTIFICATIONS))
        run(JulietAction.SystemAction(SystemControlAction.LOCK_SCREEN))
        // Back and home reach the bridge through their own methods, and other system actions
        // arrive as AccessibilityService global action ids, all in call order.
        assertEquals(listOf("back", "home", "global ${AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS}", "global ${AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN}"), bridge.calls)
        // The navigation actions are also recorded in the PhoneModel, four of them here.
        assertEquals(4, phoneModel.getRecentActions().count { it is JulietAction.PressBack || it is JulietAction.PressHome || it is JulietAction.SystemAction })
    }

    @Test
    fun liveTapsTypingAndScrollsUseTheNodesTheBridgeFinds() {
        val bridge = FakeBridge(listOf(node("Rahul", "row_0"), node("Rahul K", "row_1"), node(null, "entry", editable = true), node(null, "list", scrollable = true)))
        engine.setActionBridge(bridge)
        // Both rows contain the query and index 1 picks the second. The fake ignores index, so
        // this choice is the engine's.
        assertEquals(ActionStatus.SUCCESS, run(JulietAction.TapElement(ElementSelector(queryText = "Rahul", index = 1))).status)
        // No node contains this text, so the engine taps the fallback bounds. The expected tap at
        // 100,200 is the midpoint of 0 and 200 and of 100 and 300.
        run(JulietAction.TapElement(ElementSelector.byText("Sam"), fallbackCoordinates = NodeBounds(0, 100, 200, 300)))
        // Without fallback coordinates the same miss fails.
        val noTarget = run(JulietAction.TapElement(ElementSelector.byText("Sam")))
        assertEquals(ActionStatus.FAILED, noTarget.status)
        assertTrue(noTarget.detail!!.startsWith("No element matches"))
        // clearFirst shows up as empty text being set before the new text, both on the editable
        // node.
        run(JulietAction.TypeText("On my way", clearFirst = true))
        // Scrolling up maps to forward = false on the scrollable node.
        run(JulietAction.Scroll(ScrollDirection.UP))
        assertEquals(listOf("click Rahul K", "tap 100.0,200.0", "set '' on entry", "set 'On my way' on entry", "scroll list false"), bridge.calls)
    }

    @Test
    fun simulatorChangesTheScreenAndFailsTapsOnMissingElements() {
        // No bridge is set in this test, so actions run on the simulator. OpenApp's default
        // expected state is checked, and the detail reports the result.
        val opened = run(JulietAction.OpenApp("org.telegram.messenger"))
        assertEquals(ActionEngine.SIMULATOR_BACKEND, opened.backend)
        assertTrue(opened.detail!!, opened.detail!!.endsWith("Verified: App 'org.telegram.messenger' is in foreground"))
        // The simulated screen has no such element, so the tap fails instead of being assumed to
        // work.
        assertEquals(ActionStatus.FAILED, run(JulietAction.TapElement(ElementSelector.byText("Shutter"))).status)
        // Search, type the contact, open the chat, then type the message; each step changes the
        // simulated screen that the next step needs.
        run(JulietAction.TapElement(ElementSelector.byText("search")))
        run(JulietAction.TypeText("Sam"))
        run(JulietAction.TapElement(ElementSelector.byText("Sam")))
        run(JulietAction.TypeText("See you at 5"))
        // The send tap passes only if the typed text then appears, and the observed window title
        // is the open chat.
        val sent = run(JulietAction.TapElement(ElementSelector.byDescription("send"), expectedNextState = ExpectedState.TextAppeared("See you at 5")))
        assertEquals(ActionStatus.SUCCESS, sent.status)
        assertEquals("Sam", sent.observedState!!.windowTitle)
        assertEquals(ActionStatus.SUCCESS, run(JulietAction.PressHome(ExpectedState.PackageActive("com.android.launcher"))).status)
    }
}
