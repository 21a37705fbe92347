/*
 * Runs JulietAccessibilityService under Robolectric with the runtime core initialized. The tests
 * check that a connected service becomes the live backend, feeds window changes into the
 * PhoneModel, and carries out the bridge calls on real node trees. connect resets TestRuntime and
 * initializes JulietRuntimeCore before it creates and connects the service, so the service finds
 * the core ready; disconnect destroys the service.
 */
package ai.juliet.runtime.service

import ai.juliet.runtime.TestRuntime
import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.action.ActionEngine
import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.model.SemanticRole
import ai.juliet.runtime.core.model.TaskStatus
import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class JulietAccessibilityServiceTest {
    private lateinit var controller: ServiceController<JulietAccessibilityService>
    /**
     * A getter, so each use reads the controller's current service object.
     */
    private val service get() = controller.get()

    @Before
    fun connect() {
        TestRuntime.reset()
        JulietRuntimeCore.init(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildService(JulietAccessibilityService::class.java).create()
        // The system connects an enabled accessibility service by calling onServiceConnected.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    @After
    fun disconnect() {
        controller.destroy()
    }

    /**
     * Children are linked through the shadow's addChild so parent and child lookups work as in a
     * real tree. Visibility is set explicitly because the bridge skips hidden nodes.
     */
    private fun node(text: String? = null, visible: Boolean = true, parent: AccessibilityNodeInfo? = null) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            isVisibleToUser = visible
            parent?.let { shadowOf(it).addChild(this) }
        }

    @Test
    fun connectedServiceRunsGoalsLiveAndFeedsThePhoneModel() = runBlocking {
        assertSame(service, JulietAccessibilityService.instance)

        // With the service connected the goal runs on the live backend and reaches the service as
        // GLOBAL_ACTION_HOME.
        val task = JulietRuntimeCore.coordinator.executeGoal("go home")
        assertEquals(TaskStatus.SUCCESS, task.status)
        assertEquals(ActionEngine.LIVE_BACKEND, task.steps[0].backend)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)

        val root = node()
        node("7 + 5 = 12", parent = root)
        // A window-state event from another package makes the service read the active root into
        // the PhoneModel. The update is asynchronous, hence runUntil.
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.google.android.calculator"
        })
        val phone = JulietRuntimeCore.getPhoneModel()
        TestRuntime.runUntil { phone.currentState.value.packageName == "com.google.android.calculator" }
        // findByText matches a substring of the node text.
        assertEquals(1, phone.currentState.value.findByText("= 12").size)

        // After destroy the instance is cleared and goals fall back to the simulator.
        controller.destroy()
        assertNull(JulietAccessibilityService.instance)
        assertEquals(ActionEngine.SIMULATOR_BACKEND, JulietRuntimeCore.coordinator.executeGoal("go back").steps[0].backend)
    }

    @Test
    fun bridgeFindsVisibleNodesBySelectorAndActsOnThem() = runBlocking {
        val root = node()
        val row = node(parent = root).apply { isClickable = true }
        val label = node("Send", parent = row)
        node("Send later", visible = false, parent = root)
        val input = node(parent = root).apply { className = "android.widget.EditText" }
        shadowOf(service).setRootInActiveWindow(root)

        // Matching ignores case and skips hidden nodes, so the hidden node whose text also
        // contains send is left out.
        assertEquals(listOf(label), service.findNodesBySelector(ElementSelector.byText("send")))
        // An EditText class counts as the text-input role.
        assertEquals(listOf(input), service.findNodesBySelector(ElementSelector.byRole(SemanticRole.TEXT_INPUT)))
        // An empty selector matches every visible node: root, row, label and input, which is the 5
        // nodes built minus the hidden one.
        assertEquals(5 - 1, service.findNodesBySelector(ElementSelector()).size)

        // A label that is not clickable is clicked through its clickable parent.
        assertTrue(service.clickNode(label))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).performedActions)
        service.setTextOnNode(input, "hello")
        // Setting text goes through ACTION_SET_TEXT with the text in the standard argument bundle.
        val performed = shadowOf(input).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, performed.first)
        assertEquals("hello", performed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        // forward = false maps to ACTION_SCROLL_BACKWARD.
        service.scrollNode(root, forward = false)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD), shadowOf(root).performedActions)
        // A coordinate click is dispatched as one gesture.
        assertTrue(service.clickAtCoordinates(10f, 20f))
        assertEquals(1, shadowOf(service).gesturesDispatched.size)
    }
}
