/*
 * Points GeminiProvider and GroqProvider at MockWebServer through base URL system properties, then
 * checks key validation, plan parsing, Groq's model discovery and retry, and the fallback to
 * DeterministicMockProvider's plan. Responses are queued in the order the providers request them,
 * and takeRequest reads the recorded requests back in that same order. tearDown clears both
 * properties so no later test keeps the local base URL.
 */
package ai.juliet.runtime.core.provider

import ai.juliet.runtime.core.model.PhoneState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Gemini and Groq against a local stand-in server, and their fallback to the offline plan. */
@RunWith(RobolectricTestRunner::class)
class ProviderFallbackTest {
    private val server = MockWebServer()
    /**
     * One-step plan in the shape both providers parse. The tests check its single targetIdentifier
     * and its reasoning.
     */
    private val planJson = """{"reasoning":"r","steps":[{"stepId":"s1","description":"Open maps","actionType":"OPEN_APP","targetIdentifier":"com.google.android.apps.maps"}]}"""
    /**
     * Goal whose offline plan has four steps, used to compare fallback output.
     */
    private val busyGoal = "on whatsapp send a message that i am busy"

    private fun useServer() {
        // trimEnd drops the trailing slash so the providers' own paths join onto the base.
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty("juliet.gemini.base_url", base)
        System.setProperty("juliet.groq.base_url", base)
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code).setBody(body.toString())

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("juliet.gemini.base_url")
        System.clearProperty("juliet.groq.base_url")
    }

    @Test
    fun geminiPlansFromTheApiAndReportsARejectedKey() = runBlocking {
        useServer()
        server.enqueue(json(401, """{"error":{"message":"API key not valid"}}"""))
        assertEquals(false to "Gemini verification failed: API key not valid", GeminiProvider("bad").validateApiKey())
        // The plan text arrives wrapped in a json code fence, and the provider still parses the
        // plan inside it.
        val parts = JSONArray().put(JSONObject().put("text", "```json\n$planJson\n```"))
        server.enqueue(json(200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("parts", parts))))))
        assertEquals("com.google.android.apps.maps", GeminiProvider("k1").generatePlan("open maps", PhoneState()).estimatedSteps.single().targetIdentifier)
        // The bad-key check comes back first. Both requests carry the key as a query parameter and
        // target gemini-1.5-flash.
        assertEquals("/v1beta/models/gemini-1.5-flash:generateContent?key=bad", server.takeRequest().path)
        assertEquals("/v1beta/models/gemini-1.5-flash:generateContent?key=k1", server.takeRequest().path)
    }

    @Test
    fun groqDiscoversModelsReportsRejectedKeysAndRetriesAMissingModel() = runBlocking {
        useServer()
        server.enqueue(json(200, """{"data":[{"id":"gemma2-9b-it"},{"id":"llama-3.1-8b-instant"}]}"""))
        // From the listed models the validation reports llama-3.1-8b-instant as active.
        assertEquals(true to "Groq verified! Active model: llama-3.1-8b-instant", GroqProvider("k1").validateApiKey())
        server.enqueue(json(401, """{"error":{"message":"Invalid API Key"}}"""))
        server.enqueue(json(401, """{"error":{"message":"Invalid API Key"}}"""))
        assertEquals(false to "Groq verification failed: Invalid API Key", GroqProvider("bad").validateApiKey())
        // That is one request for the good key and two for the bad key. Draining all three leaves
        // the takeRequest calls below on the plan requests.
        repeat(3) { server.takeRequest() }

        // The first plan request names a model the server reports missing. The provider retries
        // with FAST_MODEL and keeps it as activeModel.
        server.enqueue(json(404, """{"error":{"message":"The model `llama-3.3-70b-versatile` does not exist"}}"""))
        val choice = JSONObject().put("message", JSONObject().put("content", planJson))
        server.enqueue(json(200, JSONObject().put("choices", JSONArray().put(choice))))
        val groq = GroqProvider("k2")
        val plan = groq.generatePlan("open maps", PhoneState())
        assertEquals("com.google.android.apps.maps" to "r", plan.estimatedSteps.single().targetIdentifier to plan.reasoning)
        assertEquals(GroqProvider.FAST_MODEL, groq.activeModel)
        val first = server.takeRequest()
        // Groq posts to chat/completions with the key as a bearer token.
        assertEquals("/chat/completions" to "Bearer k2", first.path to first.getHeader("Authorization"))
        assertTrue(server.takeRequest().body.readUtf8().contains("\"model\":\"${GroqProvider.FAST_MODEL}\""))
    }

    @Test
    fun unreachableOrFailingProvidersFallBackToTheOfflinePlan() = runBlocking {
        // The offline plan opens the app, taps, types and taps again.
        val offline = DeterministicMockProvider().generatePlan(busyGoal, PhoneState())
        assertEquals(listOf("OPEN_APP", "TAP_ELEMENT", "TYPE_TEXT", "TAP_ELEMENT"), offline.estimatedSteps.map { it.actionType })
        // A 500 from the server makes Gemini return exactly the offline plan.
        server.enqueue(json(500, "{}"))
        useServer()
        assertEquals(offline, GeminiProvider("k").generatePlan(busyGoal, PhoneState()))
        // With the server down Groq cannot connect and also returns the offline plan. Validation
        // then reports a network error rather than a rejected key.
        server.shutdown()
        assertEquals(offline, GroqProvider("k").generatePlan(busyGoal, PhoneState()))
        val (ok, message) = GeminiProvider("k").validateApiKey()
        assertFalse(ok)
        assertTrue(message, message.startsWith("Network error validating Gemini key"))
    }
}
