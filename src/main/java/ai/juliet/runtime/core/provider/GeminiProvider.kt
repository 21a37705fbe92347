/*
 * Wraps a remote generateContent text-generation endpoint as a ModelProvider. Each call builds a
 * natural-language prompt from the goal and phone state, posts it through one shared OkHttp
 * client, and turns the reply into either a TaskPlan or a single JulietAction. The three
 * overridden operations run on the IO dispatcher. They fall back to DeterministicMockProvider, or
 * to fixed strings, when the key is blank or any exception escapes. callGeminiApi is the shared
 * transport, and both parsers strip code fences and stray prose before reading JSON.
 * validateApiKey sends a one-word request to report whether the key and model are accepted.
 */
package ai.juliet.runtime.core.provider

import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.action.SystemControlAction
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.model.SemanticRole
import ai.juliet.runtime.core.model.TaskPlan
import ai.juliet.runtime.core.model.TaskStep
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GeminiProvider(
    val apiKey: String,
    val modelName: String = DEFAULT_MODEL
) : ModelProvider {

    /**
     * DEFAULT_MODEL and FAST_MODEL hold the same model name, so choosing either builds the same
     * endpoint.
     */
    companion object {
        const val DEFAULT_MODEL = "gemini-1.5-flash"
        const val PRO_MODEL = "gemini-1.5-pro"
        const val FAST_MODEL = "gemini-1.5-flash"
        const val NEXTGEN_MODEL = "gemini-2.0-flash-exp"

        /** The API's base address; the system property juliet.gemini.base_url points it elsewhere. */
        private val baseUrl get() = System.getProperty("juliet.gemini.base_url", "https://generativelanguage.googleapis.com")
    }

    /**
     * The model name is part of the display name, so instances built for different models report
     * different names.
     */
    override val name: String = "Gemini ($modelName)"

    /**
     * One client serves both validateApiKey and callGeminiApi. A connect timeout after 15 s or a
     * read timeout after 30 s surfaces as an exception, which each caller catches and turns into
     * its fallback.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns a success flag with a message for display. A blank key is rejected without any
     * network call. A non-2xx reply reports the server's error.message when the body is JSON, and
     * any thrown exception yields false with the exception's message.
     */
    suspend fun validateApiKey(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) return@withContext Pair(false, "API key cannot be blank")
        try {
            val url = "$baseUrl/v1beta/models/$modelName:generateContent?key=$apiKey"
            val bodyJson = JSONObject().apply {
                put("contents", JSONArray().apply {
                    put(JSONObject().apply {
                        put("parts", JSONArray().apply {
                            put(JSONObject().apply { put("text", "ping") })
                        })
                    })
                })
            }
            val request = Request.Builder()
                .url(url)
                .post(bodyJson.toString().toRequestBody(jsonMediaType))
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                Pair(true, "Gemini verified! Model: $modelName")
            } else {
                // If the body is not JSON, the constructor throws and the plain HTTP code is used.
                // If there is no "error" object, the null-safe chain also falls back to "HTTP
                // <code>".
                val errStr = try {
                    val err = JSONObject(response.body?.string() ?: "")
                    err.optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"
                } catch (e: Exception) {
                    "HTTP ${response.code}"
                }
                Pair(false, "Gemini verification failed: $errStr")
            }
        } catch (e: Exception) {
            Pair(false, "Network error validating Gemini key: ${e.message}")
        }
    }

    /**
     * Plans the whole goal in one model call. It drops to the deterministic provider when the key
     * is blank, and again when the call or the parse fails.
     */
    override suspend fun generatePlan(goal: String, phoneState: PhoneState): TaskPlan =
        withContext(Dispatchers.IO) {
            if (apiKey.isBlank()) {
                // Fallback to deterministic if no key
                return@withContext DeterministicMockProvider().generatePlan(goal, phoneState)
            }

            // The goal text is inserted both as the goal line and inside the example schema.
            // Either way, parseTaskPlan keeps the caller's goal, not whatever goal the model
            // echoes back.
            val prompt = buildString {
                append("You are the Executive Planner for Juliet, an autonomous Android AI runtime operating a real smartphone.\n")
                append("USER GOAL: \"$goal\"\n")
                append("CURRENT PHONE STATE:\n")
                append(phoneState.toCompactSummary())
                append("\n\n")
                append("Available capabilities:\n")
                append("- OPEN_APP: targetIdentifier is package (e.g. com.android.chrome, com.google.android.youtube, com.google.android.apps.maps, com.whatsapp, com.google.android.calculator, com.google.android.deskclock, com.android.settings, com.android.camera, com.google.android.keep, com.google.android.apps.youtube.music, com.instagram.android)\n")
                append("- TAP_ELEMENT: targetIdentifier is button or text label (e.g. search, Search here, send, Shutter)\n")
                append("- TYPE_TEXT: inputArgument is text to type in search/input field\n")
                append("- SYSTEM_ACTION: targetIdentifier is NOTIFICATIONS, QUICK_SETTINGS, RECENTS, TAKE_SCREENSHOT, LOCK_SCREEN, VOLUME_UP, VOLUME_DOWN, VOLUME_MUTE, TORCH_ON, TORCH_OFF\n")
                append("- DIAL: inputArgument is phone number or tel: URI\n")
                append("- PRESS_BACK, PRESS_HOME, SCROLL_DOWN, SCROLL_UP\n")
                append("\nDecompose this goal into 1-5 discrete, verifiable steps to fulfill the user's intent.\n")
                append("Return ONLY valid JSON matching this schema:\n")
                append("{\"goal\": \"$goal\", \"steps\": [{\"stepId\": \"s1\", \"description\": \"...\", \"actionType\": \"OPEN_APP|TAP_ELEMENT|TYPE_TEXT|SYSTEM_ACTION|PRESS_BACK|PRESS_HOME|SCROLL\", \"targetIdentifier\": \"...\", \"inputArgument\": \"...\", \"expectedOutcomeDescription\": \"...\"}]}\n")
            }

            // Non-2xx replies, network errors, empty text and malformed JSON all throw here. Each
            // of them ends in the mock plan instead of reaching the caller.
            try {
                val responseText = callGeminiApi(prompt)
                parseTaskPlan(goal, responseText)
            } catch (e: Exception) {
                // Graceful fallback
                DeterministicMockProvider().generatePlan(goal, phoneState)
            }
        }

    /**
     * Chooses one action per call from the current screen, using the same blank-key and exception
     * fallbacks as generatePlan.
     */
    override suspend fun decideNextAction(goal: String, phoneState: PhoneState, actionHistory: List<JulietAction>): JulietAction =
        withContext(Dispatchers.IO) {
            if (apiKey.isBlank()) {
                return@withContext DeterministicMockProvider().decideNextAction(goal, phoneState, actionHistory)
            }

            val prompt = buildString {
                append("You are the Action Selector for Juliet Android Agent.\n")
                append("GOAL: \"$goal\"\n")
                append("CURRENT SCREEN:\n")
                append(phoneState.toCompactSummary())
                append("\n")
                // Only the first three history entries are sent, and only as class names such as
                // PressBack, so no action arguments reach the prompt.
                append("RECENT ACTIONS: ${actionHistory.take(3).map { it::class.simpleName }}\n")
                append("Choose the next best single action. Return JSON: {\"action\": \"OPEN_APP|TAP_ELEMENT|TYPE_TEXT|SYSTEM_ACTION|PRESS_BACK|FINISH\", \"target\": \"...\", \"text\": \"...\"}\n")
            }

            try {
                val responseText = callGeminiApi(prompt)
                parseAction(responseText)
            } catch (e: Exception) {
                DeterministicMockProvider().decideNextAction(goal, phoneState, actionHistory)
            }
        }

    /**
     * Returns the model's raw text unparsed. A reply with no candidates yields an empty string
     * rather than the fallback message, because callGeminiApi returns "" in that case without
     * throwing.
     */
    override suspend fun composeText(prompt: String): String = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) return@withContext "Thank you for reaching out to us!"
        try {
            callGeminiApi(prompt)
        } catch (e: Exception) {
            "Thank you for contacting us. We will assist you shortly."
        }
    }

    /**
     * Sends the prompt as contents[0].parts[0].text and returns
     * candidates[0].content.parts[0].text. A non-2xx status throws, while a missing level at any
     * point yields "".
     */
    private fun callGeminiApi(promptText: String): String {
        val endpoint = "$baseUrl/v1beta/models/$modelName:generateContent?key=$apiKey"
        val bodyJson = JSONObject()
        val contents = JSONArray()
        val contentPart = JSONObject()
        val parts = JSONArray()
        parts.put(JSONObject().apply { put("text", promptText) })
        contentPart.put("parts", parts)
        contents.put(contentPart)
        bodyJson.put("contents", contents)

        val request = Request.Builder()
            .url(endpoint)
            .post(bodyJson.toString().toRequestBody(jsonMediaType))
            .build()

        // The use block closes the response on both the throwing and returning paths.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("Gemini API call failed: code=${response.code}")
            val resBody = response.body?.string() ?: ""
            return JSONObject(resBody)
                .optJSONArray("candidates")
                ?.optJSONObject(0)
                ?.optJSONObject("content")
                ?.optJSONArray("parts")
                ?.optJSONObject(0)
                ?.optString("text") ?: ""
        }
    }

    /**
     * Turns model text into a TaskPlan. Any parse error propagates to generatePlan's catch block.
     */
    private fun parseTaskPlan(goal: String, rawResponse: String): TaskPlan {
        var cleanJson = rawResponse.trim()
        // Keeps only the first fenced block. For example, "Here:\n```json\n{...}\n```" becomes
        // "{...}". The check for "```json" comes first so that the language tag is not left in
        // front of the JSON.
        if (cleanJson.contains("```json")) {
            cleanJson = cleanJson.substringAfter("```json").substringBefore("```").trim()
        } else if (cleanJson.contains("```"))
            cleanJson = cleanJson.substringAfter("```").substringBefore("```").trim()
        
        // Remove any non-JSON text before/after if corrupted
        val firstBrace = cleanJson.indexOf("{")
        val lastBrace = cleanJson.lastIndexOf("}")
        if (firstBrace != -1 && lastBrace != -1 && lastBrace > firstBrace) {
            cleanJson = cleanJson.substring(firstBrace, lastBrace + 1)
        }

        // An empty reply reaches this point as "" and throws, which sends generatePlan to its mock
        // fallback.
        val jsonObj = JSONObject(cleanJson)
        // A missing "steps" array produces a plan with zero steps instead of an error.
        val stepsJson = jsonObj.optJSONArray("steps") ?: JSONArray()
        val steps = mutableListOf<TaskStep>()
        for (i in 0 until stepsJson.length()) {
            // Throws if an array element is not an object, which aborts the whole plan.
            val stepObj = stepsJson.getJSONObject(i)
            steps.add(
                TaskStep(
                    stepId = stepObj.optString("stepId", "step_$i"),
                    description = stepObj.optString("description", "Execute step"),
                    actionType = stepObj.optString("actionType", "TAP_ELEMENT"),
                    targetIdentifier = stepObj.optString("targetIdentifier").let { if (it.isBlank() || stepObj.isNull("targetIdentifier")) null else it },
                    inputArgument = stepObj.optString("inputArgument").let { if (it.isBlank() || stepObj.isNull("inputArgument")) null else it },
                    expectedOutcomeDescription = stepObj.optString("expectedOutcomeDescription").let { if (it.isBlank() || stepObj.isNull("expectedOutcomeDescription")) null else it }
                )
            )
        }
        return TaskPlan(goal, steps)
    }

    /**
     * Maps the model's action JSON onto a JulietAction, using the same fence and brace cleanup as
     * parseTaskPlan. Invalid JSON throws to decideNextAction.
     */
    private fun parseAction(rawResponse: String): JulietAction {
        var cleanJson = rawResponse.trim()
        if (cleanJson.contains("```json")) {
            cleanJson = cleanJson.substringAfter("```json").substringBefore("```").trim()
        } else if (cleanJson.contains("```"))
            cleanJson = cleanJson.substringAfter("```").substringBefore("```").trim()

        val firstBrace = cleanJson.indexOf("{")
        val lastBrace = cleanJson.lastIndexOf("}")
        if (firstBrace != -1 && lastBrace != -1 && lastBrace > firstBrace) {
            cleanJson = cleanJson.substring(firstBrace, lastBrace + 1)
        }

        val jsonObj = JSONObject(cleanJson)
        // Action names are upper-cased, so "open_app" and "OPEN_APP" match alike. A missing key
        // yields "", which falls through to the else branch.
        val action = jsonObj.optString("action").uppercase()
        val target = jsonObj.optString("target")
        val textArg = jsonObj.optString("text")
        
        return when (action) {
            "PRESS_BACK" -> JulietAction.PressBack()
            "SYSTEM_ACTION" -> JulietAction.SystemAction(try { 
                SystemControlAction.valueOf(target.uppercase()) 
            } catch (e: Exception) { SystemControlAction.NOTIFICATIONS })
            "TYPE_TEXT" -> JulietAction.TypeText(textArg)
            "OPEN_APP" -> JulietAction.OpenApp(target)
            "TAP_ELEMENT", "TAP", "CLICK" -> JulietAction.TapElement(
                ElementSelector(target, role = SemanticRole.BUTTON)
            )
            else -> JulietAction.PressHome() // Fail safe
        }
    }
}
