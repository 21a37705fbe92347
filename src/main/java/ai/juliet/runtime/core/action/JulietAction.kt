/*
 * Models every step the runtime can express as a closed, kotlinx-serializable set of variants, so
 * a plan of actions can be encoded and decoded as data. Each variant reports an executionLevel and
 * an optional expected next state. The two singletons hold no data, and the data classes carry
 * their targets such as selectors, text, packages or directions.
 */
package ai.juliet.runtime.core.action

import ai.juliet.runtime.core.model.NodeBounds
import kotlinx.serialization.Serializable

@Serializable
sealed class JulietAction {
    /**
     * Set to 1 only by TapElement, TypeText, ClearText and Scroll, the four variants that take an
     * ElementSelector; every other variant fixes it at 0.
     */
    abstract val executionLevel: Int
    /**
     * Null means the action names no state to expect; WaitForState and VerifyState return their
     * expectedState here, and OpenApp fills in a default.
     */
    abstract val expectedNextState: ExpectedState?

    @Serializable
    object Stop : JulietAction() {
        override val executionLevel: Int = 0
        override val expectedNextState: ExpectedState? = null
    }

    @Serializable
    object Resume : JulietAction() {
        override val executionLevel: Int = 0
        override val expectedNextState: ExpectedState? = null
    }

    /**
     * pendingAction may be any variant, including another RequestApproval, so approval requests
     * can nest; the wrapper itself expects no state.
     */
    @Serializable
    data class RequestApproval(
        val message: String,
        val pendingAction: JulietAction
    ) : JulietAction() {
        override val executionLevel: Int = 0
        override val expectedNextState: ExpectedState? = null
    }

    /**
     * When omitted, timeoutMs is 5000 milliseconds.
     */
    @Serializable
    data class WaitForState(
        val expectedState: ExpectedState,
        val timeoutMs: Long = 5000L
    ) : JulietAction() {
        override val executionLevel: Int = 0
        override val expectedNextState: ExpectedState = expectedState
    }

    @Serializable
    data class VerifyState(
        val expectedState: ExpectedState
    ) : JulietAction() {
        override val executionLevel: Int = 0
        override val expectedNextState: ExpectedState = expectedState
    }

    @Serializable
    data class SystemAction(
        val actionType: SystemControlAction,
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 0
    }

    /**
     * The default expectation is derived from packageName, so OpenApp("x") expects
     * PackageActive("x") unless the caller passes another state or null.
     */
    @Serializable
    data class OpenApp(
        val packageName: String,
        val activityName: String? = null,
        val extraDataUri: String? = null,
        override val expectedNextState: ExpectedState? = ExpectedState.PackageActive(packageName)
    ) : JulietAction() {
        override val executionLevel: Int = 0
    }

    @Serializable
    data class TapElement(
        val selector: ElementSelector,
        val fallbackCoordinates: NodeBounds? = null,
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 1
    }

    /**
     * Unless set, clearFirst is false and targetSelector is null.
     */
    @Serializable
    data class TypeText(
        val text: String,
        val targetSelector: ElementSelector? = null,
        val clearFirst: Boolean = false,
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 1
    }

    @Serializable
    data class ClearText(
        val targetSelector: ElementSelector? = null,
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 1
    }

    /**
     * Built with no arguments, this scrolls DOWN with no target selector.
     */
    @Serializable
    data class Scroll(
        val direction: ScrollDirection = ScrollDirection.DOWN,
        val targetSelector: ElementSelector? = null,
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 1
    }

    @Serializable
    data class PressBack(
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 0
    }

    @Serializable
    data class PressHome(
        override val expectedNextState: ExpectedState? = null
    ) : JulietAction() {
        override val executionLevel: Int = 0
    }
}
