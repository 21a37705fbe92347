/*
 * Implements ModelProvider on top of Groq's OpenAI-compatible HTTP API, using OkHttp for transport
 * and org.json for payloads. Planning, next-action selection and text composition each build a
 * system prompt and a user prompt, send them through callGroqChatCompletion, and parse the reply
 * into domain objects. None of them throws: a blank key or any exception produces a fallback
 * result instead. The mutable activeModel is the state they share. validateApiKey may set it from
 * the model list, and callGroqChatCompletion switches it to FAST_MODEL after model-related errors.
 * Until either happens, requests use the constructor's modelName.
 */
package ai.juliet.runtime.core.provider

import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.core.action.ScrollDirection
import ai.juliet.runtime.core.model.PhoneState
import ai.juliet.runtime.core.model.SemanticRole
import ai.juliet.runtime.core.model.TaskPlan
import ai.juliet.runtime.core.model.TaskStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class GroqProvider(
    private val apiKey: String,
    val modelName: String = DEFAULT_MODEL
) : ModelProvider {

    /**
     * Reads activeModel on every access, so the label changes after validation or a model
     * fallback.
     */
    override val name: String get() = "Groq LPU ($activeModel)"

    /**
     * Only this class can reassign it, and it does so in validateApiKey and
     * callGroqChatCompletion. Each later request uses the new value.
     */
    var activeModel: String = modelName
        private set

    /**
     * One client serves every call. A timeout surfaces as an exception from execute, which each
     * public method catches.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Fetches the ids of the models available from the Groq API; empty on any failure.
     */
    suspend fun fetchAvailableModels(): List<String> = withContext(Dispatchers.IO) {
        // A blank key returns at once and sends no request.
        if (apiKey.isBlank()) return@withContext emptyList()
        try {
            val request = Request.Builder()
                .url(GROQ_MODELS_URL)
                .addHeader("Authorization", "Bearer $apiKey")
                .get()
                .build()
            // execute blocks the thread, which is why the whole body runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) return@withContext emptyList()
            val bodyString = response.body?.string() ?: return@withContext emptyList()
            val json = JSONObject(bodyString)
            // Expects a body shaped like {"data":[{"id":...}]}. A missing array yields an empty
            // list.
            val dataArray = json.optJSONArray("data") ?: return@withContext emptyList()
            val models = mutableListOf<String>()
            for (i in 0 until dataArray.length()) {
                val modelObj = dataArray.getJSONObject(i)
                val id = modelObj.optString("id")
                // Blank ids are skipped, so the result can be shorter than the data array.
                if (id.isNotBlank()) models.add(id)
            }
            models
        } catch (e: Exception) {
            // Malformed JSON, network errors and HTTP failures all end here. Callers therefore see
            // the same empty list for "request failed" and "no models".
            emptyList()
        }
    }

    /**
     * Validates the key by fetching model list from /models endpoint. 
     * Selects the best available model dynamically!
     */
    suspend fun validateApiKey(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // A blank key is rejected before any network call.
        if (apiKey.isBlank()) return@withContext Pair(false, "API key is blank. Please enter your Groq API key.")
        try {
            // This call swallows its own errors, so an empty list here may mean the listing
            // failed. That case falls through to the chat ping below.
            val available = fetchAvailableModels()
            if (available.isNotEmpty()) {
                // Pick best available production model
                val bestModel = when {
                    available.contains(activeModel) -> activeModel
                    available.contains(FAST_MODEL) -> FAST_MODEL
                    available.contains(DEFAULT_MODEL) -> DEFAULT_MODEL
                    available.contains("llama3-70b-8192") -> "llama3-70b-8192"
                    available.contains("llama3-8b-8192") -> "llama3-8b-8192"
                    available.contains("gemma2-9b-it") -> "gemma2-9b-it"
                    available.contains("mixtral-8x7b-32768") -> "mixtral-8x7b-32768"
                    else -> available.first()
                }
                // The choice persists and every later chat request uses it.
                activeModel = bestModel
                return@withContext Pair(true, "Groq verified! Active model: $bestModel")
            }
            // If /models returned nothing, try a test chat ping using Llama 3.1 8B Instant
            val testPayload = JSONObject().apply {
                put("model", FAST_MODEL)
                val messages = JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "user")
                        put("content", "ping")
                    })
                }
                put("messages", messages)
                put("max_tokens", 2)
            }
            val request = Request.Builder()
                .url(GROQ_API_URL)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(testPayload.toString().toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            // The body is read before the status check so an error message can be pulled from it.
            val errBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // Pins activeModel to the model the ping just succeeded with.
                activeModel = FAST_MODEL
                Pair(true, "Groq verified! Active model: $FAST_MODEL")
            } else {
                // If the body has an "error" object, its "message" is used, and org.json's
                // optString gives "" when that key is absent. The "HTTP code" text applies only
                // when there is no error object. A body that is not JSON, such as "", throws and
                // falls to the raw-body message.
                val errMsg = try {
                    JSONObject(errBody).optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"
                } catch (e: Exception) {
                    "HTTP ${response.code}: $errBody"
                }
                Pair(false, "Groq verification failed: $errMsg")
            }
        } catch (e: Exception) {
            // Covers exceptions from building or executing the request.
            Pair(false, "Network error validating Groq key: ${e.message}")
        }
    }

    override suspend fun generatePlan(goal: String, phoneState: PhoneState): TaskPlan = withContext(Dispatchers.IO) {
        // A blank key delegates the whole plan to DeterministicMockProvider.
        if (apiKey.isBlank()) {
            return@withContext DeterministicMockProvider().generatePlan(goal, phoneState)
        }

        // The goal is interpolated into the JSON template. The field names requested here are the
        // ones parseTaskPlan reads.
        val systemPrompt = """
            You are the Executive Planning Engine for JJ Juliet AI, an autonomous mobile agent runtime for Android phones.
            Decompose the user's goal into 1 to 5 sequential, deterministic action steps based on the current phone state.
            
            Valid action types:
            - OPEN_APP (target: package name, e.g. "com.whatsapp", "org.telegram.messenger", "com.google.android.apps.photos")
            - TAP_ELEMENT (target: text or button description to click, e.g. "search", "send", "Attach")
            - TYPE_TEXT (target: field selector, input: text to type)
            - WAIT_FOR_STATE (target: condition to verify)
            - FINISH (goal accomplished)

            Return ONLY valid JSON with this exact structure:
            {
              "goal": "$goal",
              "reasoning": "Brief rationale for the chosen plan",
              "steps": [
                {
                  "stepId": "s1",
                  "description": "Short description of step",
                  "actionType": "OPEN_APP",
                  "targetIdentifier": "com.whatsapp",
                  "inputArgument": null,
                  "expectedOutcomeDescription": "WhatsApp is open in foreground"
                }
              ]
            }
        """.trimIndent()

        val userMessage = """
            USER GOAL: "$goal"
            CURRENT PHONE STATE:
            ${phoneState.toCompactSummary()}
        """.trimIndent()

        try {
            // jsonMode = true adds response_format json_object to the payload.
            val rawJson = callGroqChatCompletion(systemPrompt, userMessage, jsonMode = true)
            // parseTaskPlan catches its own errors, so this catch only sees request and transport
            // failures.
            parseTaskPlan(goal, rawJson)
        } catch (e: Exception) {
            DeterministicMockProvider().generatePlan(goal, phoneState)
        }
    }

    override suspend fun decideNextAction(
        goal: String,
        phoneState: PhoneState,
        actionHistory: List<JulietAction>
    ): JulietAction = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) {
            return@withContext DeterministicMockProvider().decideNextAction(goal, phoneState, actionHistory)
        }

        // The prompt offers five actions, while parseAction also accepts aliases and scroll
        // actions.
        val systemPrompt = """
            You are the Real-time Action Selector for JJ Juliet AI Android Runtime.
            Choose the single immediate next action to advance toward the goal.

            Return ONLY valid JSON:
            {
              "action": "OPEN_APP" | "TAP_ELEMENT" | "TYPE_TEXT" | "PRESS_BACK" | "PRESS_HOME",
              "target": "package name or element text/description",
              "text": "text content if typing"
            }
        """.trimIndent()

        // Takes the first three entries of the history and sends only their class names, not their
        // arguments.
        val recentActions = actionHistory.take(3).map { it::class.simpleName }
        val userMessage = """
            GOAL: "$goal"
            CURRENT SCREEN STATE:
            ${phoneState.toCompactSummary()}
            RECENT ACTIONS TAKEN:
            $recentActions
        """.trimIndent()

        try {
            val rawJson = callGroqChatCompletion(systemPrompt, userMessage, jsonMode = true)
            // parseAction never throws, so reaching the catch means the request itself failed.
            parseAction(rawJson)
        } catch (e: Exception) {
            DeterministicMockProvider().decideNextAction(goal, phoneState, actionHistory)
        }
    }

    override suspend fun composeText(prompt: String): String = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) {
            // Without a key, a fixed greeting is returned and no request is made.
            return@withContext "Thank you for contacting us! How can we assist you today?"
        }

        val systemPrompt = """
            You are JJ Juliet, the professional customer service agent for the user's shop.
            Reply concisely, politely, and accurately.
            Never invent prices, discounts, or terms not provided in the facts.
            Keep responses brief and suitable for messaging (WhatsApp / Telegram).
        """.trimIndent()

        try {
            // Free-text mode. After trimming, one pair of double quotes is stripped only if it
            // wraps the whole reply. Example: "\"Hi there\"" becomes Hi there, but "\"Hi" is left
            // unchanged.
            callGroqChatCompletion(systemPrompt, prompt, false).trim().removeSurrounding("\"")
        } catch (e: Exception) {
            "Thank you for contacting us. We will assist you shortly."
        }
    }

    /**
     * Makes at most one retry, and only for errors whose message looks model-related.
     */
    private fun callGroqChatCompletion(systemPrompt: String, userPrompt: String, jsonMode: Boolean): String {
        return try {
            executeChatRequest(activeModel, systemPrompt, userPrompt, jsonMode)
        } catch (e: Exception) {
            // The message comes either from executeChatRequest's "Groq API error (...)" or from an
            // OkHttp exception. Matching is on lowercase substrings, so any message containing
            // "access" qualifies.
            val err = e.message?.lowercase() ?: ""
            if (err.contains("does not exist") || err.contains("access") || err.contains("model_not_found")) {
                // Fall back to the fast model
                activeModel = FAST_MODEL
                executeChatRequest(activeModel, systemPrompt, userPrompt, jsonMode)
            } else {
                throw e
            }
        }
    }

    private fun executeChatRequest(model: String, systemPrompt: String, userPrompt: String, jsonMode: Boolean): String {
        val payload = JSONObject().apply {
            put("model", model)
            // Low temperature for steadier output, with at most 1024 generated tokens.
            put("temperature", 0.2)
            put("max_tokens", 1024)
            if (jsonMode) {
                put("response_format", JSONObject().apply {
                    put("type", "json_object")
                })
            }
            // The system message must come before the user message; both prompts above depend on
            // this role split.
            put("messages", JSONArray().apply {
                put(JSONObject().apply {
                    put("role", "system")
                    put("content", systemPrompt)
                })
                put(JSONObject().apply {
                    put("role", "user")
                    put("content", userPrompt)
                })
            })
        }

        val request = Request.Builder()
            .url(GROQ_API_URL)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()

        val response = client.newCall(request).execute()
        // A missing body throws, which callers treat as a failed request.
        val bodyString = response.body?.string() ?: throw RuntimeException("Empty response from Groq")

        // Non-2xx responses become a RuntimeException. Its message is what callGroqChatCompletion
        // inspects for model errors.
        if (!response.isSuccessful) {
            val errMsg = try {
                JSONObject(bodyString).optJSONObject("error")?.optString("message") ?: "HTTP ${response.code}"
            } catch (e: Exception) {
                "HTTP ${response.code}"
            }
            throw RuntimeException("Groq API error ($errMsg)")
        }

        // A non-JSON success body throws JSONException here, and that propagates to the caller.
        val json = JSONObject(bodyString)
        val choices = json.optJSONArray("choices")
        if (choices != null && choices.length() > 0) {
            val choiceObj = choices.getJSONObject(0)
            val messageObj = choiceObj.optJSONObject("message")
            // Returns the first choice's content. A missing message object or content yields "".
            // An empty string then fails to parse downstream and triggers the fallback paths.
            return messageObj?.optString("content") ?: ""
        }
        throw RuntimeException("No choices returned in Groq response")
    }

    private fun parseTaskPlan(goal: String, rawJson: String): TaskPlan {
        return try {
            val root = JSONObject(rawJson)
            val reasoning = root.optString("reasoning", "Groq LPU autonomous reasoning")
            // Without a "steps" array the loop runs zero times and the fallback plan is used.
            val stepsArray = root.optJSONArray("steps") ?: JSONArray()

            val parsedSteps = mutableListOf<TaskStep>()
            for (i in 0 until stepsArray.length()) {
                // getJSONObject throws if an element is not an object, which discards the whole
                // reply in favour of the fallback plan.
                val stepObj = stepsArray.getJSONObject(i)
                // Defaults use the loop index, e.g. i = 0 gives stepId "s_0" and description "Step
                // 1". For the optional fields, org.json's optString turns a JSON null into the
                // string "null", so isNull is checked to map it to Kotlin null. Blank values also
                // become null.
                parsedSteps.add(
                    TaskStep(
                        stepId = stepObj.optString("stepId", "s_$i"),
                        description = stepObj.optString("description", "Step ${i + 1}"),
                        actionType = stepObj.optString("actionType", "EXECUTE"),
                        targetIdentifier = stepObj.optString("targetIdentifier").takeIf { it.isNotBlank() && !stepObj.isNull("targetIdentifier") },
                        inputArgument = stepObj.optString("inputArgument").takeIf { it.isNotBlank() && !stepObj.isNull("inputArgument") },
                        expectedOutcomeDescription = stepObj.optString("expectedOutcomeDescription").takeIf { it.isNotBlank() && !stepObj.isNull("expectedOutcomeDescription") }
                    )
                )
            }

            // A reply with zero usable steps is treated as a failed plan.
            if (parsedSteps.isEmpty()) {
                createFallbackPlan(goal)
            } else {
                TaskPlan(
                    goal = goal,
                    estimatedSteps = parsedSteps,
                    reasoning = reasoning
                )
            }
        } catch (e: Exception) {
            // Any exception while parsing, including non-JSON text, lands here.
            createFallbackPlan(goal)
        }
    }

    /**
     * Matches keywords in the lowercased goal. Branches are tested in order and the first match
     * wins. Example: "Find the whiteboard photo" matches neither app keyword but contains "photo",
     * so it gets the three-step photos plan.
     */
    private fun createFallbackPlan(goal: String): TaskPlan {
        val steps = mutableListOf<TaskStep>()
        val g = goal.lowercase()

        when {
            g.contains("whatsapp") -> {
                steps.add(TaskStep("step_1", "Open WhatsApp application", "OPEN_APP", "com.whatsapp", expectedOutcomeDescription = "WhatsApp active"))
                // The first branch gets its two follow-up steps only when the goal also says send,
                // tell or message. Otherwise the plan has a single step.
                if (g.contains("send") || g.contains("tell") || g.contains("message")) {
                    steps.add(TaskStep("step_2", "Locate target conversation", "FIND_ELEMENT", "target_chat"))
                    steps.add(TaskStep("step_3", "Type and send message", "TYPE_TEXT", inputArgument = "Automated reply"))
                }
            }
            g.contains("telegram") -> {
                steps.add(TaskStep("step_1", "Open Telegram application", "OPEN_APP", "org.telegram.messenger"))
                steps.add(TaskStep("step_2", "Locate contact", "FIND_ELEMENT", "Sam"))
                steps.add(TaskStep("step_3", "Send message", "TYPE_TEXT", inputArgument = "I'll be there in 10 minutes"))
            }
            g.contains("photo") || g.contains("whiteboard") -> {
                steps.add(TaskStep("step_1", "Open Gallery / Photos", "OPEN_APP", "com.google.android.apps.photos"))
                steps.add(TaskStep("step_2", "Search media: whiteboard", "TYPE_TEXT", inputArgument = "whiteboard"))
                steps.add(TaskStep("step_3", "Select and share photo", "TAP_ELEMENT", "photo_target"))
            }
            else -> {
                // Unmatched goals get one generic step with the goal text embedded.
                steps.add(TaskStep("step_1", "Execute autonomous action: $goal", "EXECUTE_GENERAL"))
            }
        }

        return TaskPlan(goal = goal, estimatedSteps = steps, reasoning = "Deterministic fast-path plan")
    }

    private fun parseAction(rawJson: String): JulietAction {
        return try {
            val obj = JSONObject(rawJson)
            // A missing "action" defaults to PRESS_HOME. Uppercasing lets lowercase replies such
            // as "tap" match.
            val actionType = obj.optString("action", "PRESS_HOME").uppercase()
            val target = obj.optString("target", "")
            // For typing actions, "text" is used, and the target is substituted when text is
            // blank.
            val text = obj.optString("text", "")

            // Unknown action names map to PressHome, and a blank OPEN_APP target maps to the
            // launcher package. Example: {"action":"click","target":"Send"} becomes TapElement
            // with queryText "Send" and role BUTTON.
            when (actionType) {
                "OPEN_APP" -> JulietAction.OpenApp(target.ifBlank { "com.android.launcher" })
                "TAP_ELEMENT", "TAP", "CLICK" -> JulietAction.TapElement(ElementSelector(queryText = target, role = SemanticRole.BUTTON))
                "TYPE_TEXT", "TYPE" -> JulietAction.TypeText(text.ifBlank { target }, ElementSelector(role = SemanticRole.TEXT_INPUT))
                "SCROLL", "SCROLL_DOWN" -> JulietAction.Scroll(ScrollDirection.DOWN)
                "SCROLL_UP" -> JulietAction.Scroll(ScrollDirection.UP)
                "PRESS_BACK", "BACK" -> JulietAction.PressBack()
                "PRESS_HOME", "HOME" -> JulietAction.PressHome()
                else -> JulietAction.PressHome()
            }
        } catch (e: Exception) {
            // Unparseable replies degrade to PressHome rather than failing the step.
            JulietAction.PressHome()
        }
    }

    companion object {
        /** The API's base address; the system property juliet.groq.base_url points it elsewhere. */
        private val GROQ_BASE_URL get() = System.getProperty("juliet.groq.base_url", "https://api.groq.com/openai/v1")
        /**
         * These getters re-read the system property on each access, so a changed base URL takes
         * effect on the next request.
         */
        private val GROQ_API_URL get() = "$GROQ_BASE_URL/chat/completions"
        private val GROQ_MODELS_URL get() = "$GROQ_BASE_URL/models"
        /**
         * The constructor's default model and the third choice in validateApiKey's preference
         * order.
         */
        const val DEFAULT_MODEL = "llama-3.3-70b-versatile"
        /** The model validateApiKey pings with and callGroqChatCompletion falls back to. */
        const val FAST_MODEL = "llama-3.1-8b-instant"
    }
}
