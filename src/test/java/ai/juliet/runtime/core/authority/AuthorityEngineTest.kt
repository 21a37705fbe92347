/*
 * Checks AuthorityEngine decisions: which app launches and explicit requests need the user, which
 * typed text is denied for carrying credentials, and where the discount limit sits for
 * evaluateDiscount and for amounts found in typed text.
 */
package ai.juliet.runtime.core.authority

import ai.juliet.runtime.core.action.JulietAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthorityEngineTest {
    private val engine = AuthorityEngine()

    /**
     * Every text case goes through evaluate on a TypeText action.
     */
    private fun typing(text: String) = engine.evaluate(JulietAction.TypeText(text))

    @Test
    fun paymentAppsAndExplicitRequestsNeedApproval() {
        val payment = engine.evaluate(JulietAction.OpenApp("com.phonepe.app"))
        // A payment package yields RequiresUserApproval at HIGH_RISK, while an ordinary app is
        // Approved.
        assertEquals(RiskLevel.HIGH_RISK, (payment as AuthorityDecision.RequiresUserApproval).riskLevel)
        assertEquals(AuthorityDecision.Approved, engine.evaluate(JulietAction.OpenApp("com.whatsapp")))
        val request = engine.evaluate(JulietAction.RequestApproval("Send invoice?", JulietAction.PressHome()))
        // An explicit request keeps its prompt and is rated SENSITIVE.
        assertEquals(AuthorityDecision.RequiresUserApproval("Send invoice?", RiskLevel.SENSITIVE), request)
    }

    @Test
    fun credentialsAreDeniedEvenAlongsideADiscount() {
        // The last case has a credential and a discount together, and denial wins over the
        // approval the discount would need.
        listOf("My password is hunter2", "Your OTP is 1234", "CVV 123", "PIN 4321 and a 900 discount").forEach {
            assertTrue(it, typing(it) is AuthorityDecision.Denied)
        }
        assertEquals(AuthorityDecision.Approved, typing("We are shipping your order today"))
    }

    @Test
    fun discountsAboveTheLimitNeedApprovalWhileTheLimitItselfPasses() {
        assertEquals(AuthorityDecision.Approved, engine.evaluateDiscount(500.0))
        // The limit is inclusive: 500 passes and 501 needs approval.
        assertTrue(engine.evaluateDiscount(501.0) is AuthorityDecision.RequiresUserApproval)
        assertTrue(typing("We can offer a ₹600 discount") is AuthorityDecision.RequiresUserApproval)
        // The thousands separator is read through, so 1,000 counts as 1000 and exceeds the limit.
        assertTrue(typing("We can offer a ₹1,000 discount") is AuthorityDecision.RequiresUserApproval)
        assertEquals(AuthorityDecision.Approved, typing("We can offer a ₹500 discount"))
        // The same 600 is approved when the text does not say discount.
        assertEquals(AuthorityDecision.Approved, typing("Flat 600 off on jeans"))
        // The limit comes from ShopkeeperPolicy, so raising maxAutoDiscountAmount to 1000 lets 600
        // through.
        assertEquals(AuthorityDecision.Approved, AuthorityEngine(ShopkeeperPolicy(maxAutoDiscountAmount = 1000.0)).evaluate(JulietAction.TypeText("₹600 discount")))
    }
}
