/*
 * Turns a free-text goal into a fixed TaskPlan by keyword matching, with no model involved.
 * generatePlan lowercases the goal and takes the first route that matches: messaging, then "open
 * whatsapp", then photo/whiteboard. If none of these match, it asks UniversalActionSkill for
 * actions and maps each one to a TaskStep. decideNextAction only ever returns OpenApp for WhatsApp
 * or PressHome, and composeText returns a constant string. The class keeps no fields beyond its
 * name, so each call stands alone, and generatePlan never reads phoneState.
 */
package ai.juliet.runtime.core.provider

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.model.TaskPlan
import ai.juliet.runtime.core.model.TaskStep
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.skills.MessagingIntentParser
import ai.juliet.runtime.core.skills.UniversalActionSkill

/**
 * Fallback mock provider which maps system chat messaging intents to canonical TaskSteps.
 * Matches incoming phrases like "Tell <contact> I'll be busy on WhatsApp".
 */
class DeterministicMockProvider : ModelProvider {
    /**
     * Constant label exposed through the ModelProvider contract.
     */
    override val name: String = "DeterministicMockProvider"

    /**
     * Routes are checked in order, so "open whatsapp and send hi" takes the messaging route: it
     * contains "whatsapp" and "send", and never reaches the single-step "open whatsapp" branch.
     */
    override suspend fun generatePlan(goal: String, phoneState: PhoneState): TaskPlan {
        // Only the keyword checks use the lowercased copy; the parser, the universal skill and the
        // returned TaskPlan all receive the goal in its original case.
        val normalizedGoal = goal.lowercase()
        val steps = mutableListOf<TaskStep>()

        // Messaging route fallback
        val isMessageIntent = normalizedGoal.contains("whatsapp") || 
                              normalizedGoal.contains("telegram") || 
                              normalizedGoal.contains("message") ||
                              normalizedGoal.contains("busy")

        val isSendIntent = normalizedGoal.contains("busy") ||
                           normalizedGoal.contains("tell") ||
                           normalizedGoal.contains("send") ||
                           normalizedGoal.contains("chat")

        if (isMessageIntent && isSendIntent) {
            // The parser is given the goal in its original casing, so the recipient and message
            // text it extracts keep their case.
            val intent = MessagingIntentParser.parse(goal)
            // This package becomes the OPEN_APP target, and the step is labelled Telegram only
            // when the package contains "telegram"; any other package is labelled WhatsApp.
            val targetPackage = intent.appPackage
            val recipient = intent.recipient
            // Used when the parser returns no message text, so the TYPE_TEXT step always has a
            // non-null inputArgument.
            val msgText = intent.messageText ?: "I am busy right now. I will get back to you shortly."

            // Step 1: Open app
            steps.add(
                TaskStep(
                    stepId = "step_1",
                    description = "Open ${if (targetPackage.contains("telegram")) "Telegram" else "WhatsApp"}",
                    actionType = "OPEN_APP",
                    targetIdentifier = targetPackage,
                    expectedOutcomeDescription = "App active"
                )
            )

            // Step 2: Find conversation
            if (recipient != null) {
                // With a named recipient, step 2 is a FIND_ELEMENT whose target is the recipient
                // string exactly as parsed.
                steps.add(
                    TaskStep(
                        stepId = "step_2",
                        description = "Search for contact $recipient",
                        actionType = "FIND_ELEMENT",
                        targetIdentifier = recipient,
                        expectedOutcomeDescription = "Chat active"
                    )
                )
            } else {
                // Without a recipient, step 2 taps the "conversations_row" identifier instead, so
                // the messaging plan always has four steps.
                steps.add(
                    TaskStep(
                        stepId = "step_2",
                        description = "Select top active conversation",
                        actionType = "TAP_ELEMENT",
                        targetIdentifier = "conversations_row",
                        expectedOutcomeDescription = "Chat active"
                    )
                )
            }

            // Step 3: Type text
            steps.add(
                TaskStep(
                    stepId = "step_3",
                    description = "Type: \"$msgText\"",
                    actionType = "TYPE_TEXT",
                    inputArgument = msgText,
                    expectedOutcomeDescription = "Text in input"
                )
            )

            // Step 4: Send message
            steps.add(
                TaskStep(
                    stepId = "step_4",
                    description = "Tap Send button",
                    actionType = "TAP_ELEMENT",
                    targetIdentifier = "send",
                    expectedOutcomeDescription = "Message sent"
                )
            )
        } else if (normalizedGoal.contains("open whatsapp")) {
            // Reached for goals like "open whatsapp" with no send keyword: "whatsapp" sets the
            // message flag, but the send flag stays false.
            steps.add(
                TaskStep(
                    stepId = "step_1",
                    description = "Open WhatsApp application",
                    actionType = "OPEN_APP",
                    targetIdentifier = "com.whatsapp",
                    expectedOutcomeDescription = "WhatsApp active"
                )
            )
        } else if (normalizedGoal.contains("photo") || normalizedGoal.contains("whiteboard")) {
            // The photo steps carry no expectedOutcomeDescription, unlike the messaging steps.
            steps.add(
                TaskStep(
                    stepId = "step_1",
                    description = "Open Photos",
                    actionType = "OPEN_APP",
                    targetIdentifier = "com.google.android.apps.photos"
                )
            )
            // The search text is always the literal "whiteboard", even when the goal only mentions
            // "photo".
            steps.add(
                TaskStep(
                    stepId = "step_2",
                    description = "Search whiteboard photos",
                    actionType = "TYPE_TEXT",
                    inputArgument = "whiteboard"
                )
            )
            // Selects the fixed "photo_0" identifier rather than anything derived from the goal.
            steps.add(
                TaskStep(
                    stepId = "step_3",
                    description = "Select candidate photo",
                    actionType = "TAP_ELEMENT",
                    targetIdentifier = "photo_0"
                )
            )
            // Sharing targets the same "conversations_row" identifier used by the messaging route
            // when it has no recipient.
            steps.add(
                TaskStep(
                    stepId = "step_4",
                    description = "Share to active conversation",
                    actionType = "TAP_ELEMENT",
                    targetIdentifier = "conversations_row"
                )
            )
        } else {
            // General fallback using universal classification
            val universalSkill = UniversalActionSkill()
            // A new skill, PhoneModel and MemorySystem are built on every call, so nothing held in
            // these objects carries from one plan to the next.
            val actions = universalSkill.planActions(goal, PhoneModel(), MemorySystem())
            // Each action yields exactly one step, and its id comes from index + 1, so the third
            // action becomes "step_3".
            actions.forEachIndexed { index, action ->
                when (action) {
                    is JulietAction.OpenApp -> {
                        // The package name serves as both the readable description and the target.
                        steps.add(
                            TaskStep(
                                stepId = "step_${index + 1}",
                                description = "Open ${action.packageName}",
                                actionType = "OPEN_APP",
                                targetIdentifier = action.packageName
                            )
                        )
                    }
                    is JulietAction.TapElement -> {
                        // targetIdentifier is null when the selector has neither queryText nor
                        // resourceId; the description then reads "Tap item".
                        steps.add(
                            TaskStep(
                                stepId = "step_${index + 1}",
                                description = "Tap ${action.selector.queryText ?: action.selector.resourceId ?: "item"}",
                                actionType = "TAP_ELEMENT",
                                targetIdentifier = action.selector.queryText ?: action.selector.resourceId
                            )
                        )
                    }
                    is JulietAction.TypeText -> {
                        // The text is kept twice: quoted in the description and raw in
                        // inputArgument.
                        steps.add(
                            TaskStep(
                                stepId = "step_${index + 1}",
                                description = "Type: \"${action.text}\"",
                                actionType = "TYPE_TEXT",
                                inputArgument = action.text
                            )
                        )
                    }
                    is JulietAction.PressBack -> {
                        // Back and home steps carry no target or input.
                        steps.add(TaskStep(stepId = "step_${index + 1}", description = "Press Back", actionType = "PRESS_BACK"))
                    }
                    is JulietAction.PressHome -> {
                        // Same shape as the back step, differing only in description and
                        // actionType.
                        steps.add(TaskStep(stepId = "step_${index + 1}", description = "Press Home", actionType = "PRESS_HOME"))
                    }
                    is JulietAction.Scroll -> {
                        // Whatever the Scroll action holds, the step is always SCROLL_DOWN with no
                        // target.
                        steps.add(TaskStep(stepId = "step_${index + 1}", description = "Scroll screen", actionType = "SCROLL_DOWN"))
                    }
                    is JulietAction.SystemAction -> {
                        // The enum constant's name is used as both the label and the
                        // targetIdentifier.
                        steps.add(
                            TaskStep(
                                stepId = "step_${index + 1}",
                                description = "System action: ${action.actionType.name}",
                                actionType = "SYSTEM_ACTION",
                                targetIdentifier = action.actionType.name
                            )
                        )
                    }
                    else -> {
                        // Any other action type becomes a generic EXECUTE step named only by its
                        // class, so none of its parameters reach the plan.
                        steps.add(TaskStep(stepId = "step_${index + 1}", description = "Action ${action::class.simpleName}", actionType = "EXECUTE"))
                    }
                }
            }
        }

        // reasoning is the same text for every branch, so it does not tell which route built the
        // plan.
        return TaskPlan(
            goal = goal,
            estimatedSteps = steps,
            reasoning = "Universal autonomous OS plan"
        )
    }

    /**
     * actionHistory is never read, so repeated calls with the same goal and foreground package
     * give the same answer.
     */
    override suspend fun decideNextAction(
        goal: String,
        phoneState: PhoneState,
        actionHistory: List<JulietAction>
    ): JulietAction {
        // Lowercased so that "Open WhatsApp" matches the keyword check.
        val normalizedGoal = goal.lowercase()
        
        // Open WhatsApp if requested and not already in the foreground, otherwise go home
        if (normalizedGoal.contains("open whatsapp") && !phoneState.packageName.contains("whatsapp")) {
            // For example, a goal of "Open WhatsApp" while the foreground is
            // "com.android.launcher" opens "com.whatsapp", but once the package contains
            // "whatsapp" the next call falls through to PressHome.
            return JulietAction.OpenApp(packageName = "com.whatsapp")
        }

        // Returned for every other goal, including after WhatsApp is already in the foreground.
        return JulietAction.PressHome()
    }

    /**
     * The prompt is ignored.
     */
    override suspend fun composeText(prompt: String): String {
        // Same fixed reply for every prompt.
        return "Hello, this is an automated response from Juliet."
    }
}
