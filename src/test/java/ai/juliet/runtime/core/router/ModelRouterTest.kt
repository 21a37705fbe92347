/*
 * Checks ModelRouter's three outcomes for a goal: a direct action for exact navigation words and
 * known app launches, a named skill's plan for compound goals, and NeedsModelReasoning carrying
 * the router's own provider for everything else. Each route gets a fresh PhoneModel.
 */
package ai.juliet.runtime.core.router

import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.memory.MemorySystem
import ai.juliet.runtime.core.phone.PhoneModel
import ai.juliet.runtime.core.provider.DeterministicMockProvider
import ai.juliet.runtime.core.skills.SkillRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ModelRouterTest {
    private val provider = DeterministicMockProvider()
    private val router = ModelRouter(provider, SkillRegistry(), MemorySystem())

    private fun route(goal: String) = router.routeGoal(goal, PhoneModel())

    @Test
    fun level0HandlesExactNavigationAndKnownAppLaunches() {
        // Exact matching ignores case and surrounding spaces, and the next goal also has runs of
        // spaces inside it.
        assertEquals(JulietAction.PressBack(), (route(" Go Back ") as RoutingResult.DirectAction).action)
        assertEquals(JulietAction.OpenApp("com.google.android.youtube"), (route("launch   youtube ") as RoutingResult.DirectAction).action)
    }

    @Test
    fun compoundGoalsGoToSkillsAndTheRestToTheModel() {
        assertEquals("Universal Autonomous OS Skill", (route("open maps and check traffic") as RoutingResult.SkillPlan).skillName)
        assertEquals("Messaging & WhatsApp Skill", (route("open whatsapp and send a message that i am busy") as RoutingResult.SkillPlan).skillName)
        assertEquals("Photos & Media Skill", (route("show me whiteboard pictures") as RoutingResult.SkillPlan).skillName)
        // The extra word breaks the exact match, so this goal goes to the model instead of
        // pressing back.
        assertSame(provider, (route("go back please") as RoutingResult.NeedsModelReasoning).provider)
        // The shop skill claims this goal but plans nothing, so it falls through to the model.
        assertSame(provider, (route("find a coffee shop nearby") as RoutingResult.NeedsModelReasoning).provider)
    }
}
