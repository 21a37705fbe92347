// STAND-IN: not part of the app. A local HTTP server standing in for the Gemini generateContent API
// and the Groq (OpenAI-style) chat completions and models API, so GeminiProvider and GroqProvider
// can be pointed at 127.0.0.1 (juliet.gemini.base_url / juliet.groq.base_url). Plans are computed
// from the goal in each request. JDK, Kotlin stdlib and kotlinx.serialization only.
package ai.juliet.runtime.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ModelServerStandIn {
    const val DEFAULT_PORT = 8765
    const val DEFAULT_KEY = "stand-in-key"
    private val groqModels = listOf("llama-3.1-8b-instant", "llama-3.3-70b-versatile")
    private var keys = setOf(DEFAULT_KEY)

    /** Args: [port] [key ...]. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toIntOrNull() ?: DEFAULT_PORT
        if (args.size > 1) keys = args.drop(1).toSet()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        println("listening on http://127.0.0.1:$port")
        System.out.flush()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        // A body that is not valid JSON becomes null here and is still answered: Gemini gives
        // "pong", and chat completions gives a model_not_found 404 once the key passes. The real
        // services reject such a body with a 400 error.
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        val (status, reply) = when {
            // Any model name in the path is accepted here, whereas the real Gemini API answers an
            // unknown model with a 404.
            ex.requestMethod == "POST" && path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> {
                val key = query(ex, "key") ?: ex.requestHeaders.getFirst("x-goog-api-key")
                if (key !in keys) 401 to geminiError(401, "API key not valid. Please pass a valid API key.", "UNAUTHENTICATED")
                else 200 to geminiReply(answer(body))
            }
            ex.requestMethod == "POST" && path.endsWith("/chat/completions") -> {
                val model = ((body as? JsonObject)?.get("model") as? JsonPrimitive)?.content ?: ""
                when {
                    bearer(ex) !in keys -> 401 to groqError("Invalid API Key", "invalid_api_key")
                    model !in groqModels -> 404 to groqError("The model `$model` does not exist or you do not have access to it.", "model_not_found")
                    else -> 200 to groqReply(model, answer(body))
                }
            }
            // Only the two fixed model ids are listed, each with the same creation time, and any
            // GET path ending in /models is served.
            ex.requestMethod == "GET" && path.endsWith("/models") ->
                if (bearer(ex) !in keys) 401 to groqError("Invalid API Key", "invalid_api_key")
                else 200 to json(mapOf("object" to "list", "data" to groqModels.map {
                    mapOf("id" to it, "object" to "model", "created" to 1700000000, "owned_by" to "Meta", "active" to true)
                }))
            else -> 404 to json(mapOf("error" to mapOf("message" to "Unknown route ${ex.requestMethod} $path", "code" to 404)))
        }
        System.err.println("[model-stand-in] ${ex.requestMethod} $path -> $status")
        val bytes = reply.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange, name: String): String? = ex.requestURI.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun geminiError(code: Int, message: String, status: String) =
        json(mapOf("error" to mapOf("code" to code, "message" to message, "status" to status)))

    private fun groqError(message: String, code: String) =
        json(mapOf("error" to mapOf("message" to message, "type" to "invalid_request_error", "code" to code)))

    private fun geminiReply(text: String) = json(mapOf("candidates" to listOf(mapOf(
        "content" to mapOf("role" to "model", "parts" to listOf(mapOf("text" to text))), "finishReason" to "STOP", "index" to 0))))

    /**
     * Unlike the real chat completions response, this reply carries no usage token counts, and
     * sampling options sent in the request have no effect on it.
     */
    private fun groqReply(model: String, text: String) = json(mapOf(
        "id" to "chatcmpl-stand-in-${System.nanoTime()}", "object" to "chat.completion",
        "created" to System.currentTimeMillis() / 1000, "model" to model,
        "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to text), "finish_reason" to "stop"))))

    /** What the request asks for: a plan (its texts hold USER GOAL) or else the key check's ping. */
    private fun answer(body: JsonElement?): String {
        val prompt = texts(body).joinToString("\n")
        // Unlike a real model, the reply text is fixed. It is "pong" unless the request's texts
        // hold a USER GOAL line, and otherwise a JSON plan built by the regex rules in plan.
        val goal = Regex("USER GOAL: \"(.*)\"").find(prompt)?.groupValues?.get(1) ?: return "pong"
        val steps = plan(goal)
        System.err.println("[model-stand-in] plan for \"$goal\": ${steps.joinToString { "${it["actionType"]} ${it["targetIdentifier"] ?: it["inputArgument"]}" }}")
        return json(mapOf("goal" to goal, "reasoning" to "Stand-in plan derived from the goal's app names and verbs", "steps" to steps))
    }

    /** The string values under "content" and "text" keys, anywhere in the request. */
    private fun texts(e: JsonElement?): List<String> = when (e) {
        is JsonObject -> e.entries.flatMap { (k, v) ->
            if ((k == "content" || k == "text") && v is JsonPrimitive && v.isString) listOf(v.content) else texts(v)
        }
        is JsonArray -> e.flatMap { texts(it) }
        else -> emptyList()
    }

    private val apps = listOf(
        "youtube music" to "com.google.android.apps.youtube.music", "yt music" to "com.google.android.apps.youtube.music",
        "whatsapp" to "com.whatsapp", "telegram" to "org.telegram.messenger", "youtube" to "com.google.android.youtube",
        "chrome" to "com.android.chrome", "browser" to "com.android.chrome", "maps" to "com.google.android.apps.maps",
        "instagram" to "com.instagram.android", "camera" to "com.android.camera", "settings" to "com.android.settings",
        "wifi" to "com.android.settings", "wi-fi" to "com.android.settings", "bluetooth" to "com.android.settings",
        "calculator" to "com.google.android.calculator", "clock" to "com.google.android.deskclock",
        "alarm" to "com.google.android.deskclock", "keep" to "com.google.android.keep", "notes" to "com.google.android.keep",
        "photos" to "com.google.android.apps.photos", "gallery" to "com.google.android.apps.photos",
        "gmail" to "com.google.android.gm", "email" to "com.google.android.gm", "sms" to "com.google.android.apps.messaging",
        "spotify" to "com.spotify.music"
    )
    private val messagingApps = setOf("com.whatsapp", "org.telegram.messenger", "com.google.android.apps.messaging", "com.instagram.android")
    private val appWords = apps.joinToString("|") { Regex.escape(it.first) }
    private val tail = Regex("\\s+(?:and|then|so)\\s.*$|\\s+(?:on|in|using|with|via)\\s+(?:the\\s+)?(?:$appWords)\\b.*$|[.!?]+$")

    private fun clip(s: String) = s.replace(tail, "").trim().trim('"', '“', '”').takeIf { it.isNotEmpty() }

    /** Steps for a goal: open the named app(s), then the taps and typing the goal's verbs ask for (at most 5). */
    fun plan(goal: String): List<Map<String, String?>> {
        val g = goal.lowercase()
        val named = mutableListOf<Pair<IntRange, String>>()
        for ((word, pkg) in apps) {
            Regex("\\b${Regex.escape(word)}\\b").findAll(g).forEach { m ->
                if (named.none { m.range.first in it.first }) named.add(m.range to pkg)
            }
        }
        val pkgs = named.sortedBy { it.first.first }.map { it.second }.distinct()
        val quoted = Regex("[\"“]([^\"”]{1,200})[\"”]").find(goal)?.groupValues?.get(1)
        fun grab(re: String) = Regex(re).find(g)?.let { clip(goal.substring(it.groups[1]!!.range.first)) }
        val search = grab("\\b(?:search(?: for)?|look up|google|find)\\s+(.+)")
        val typed = quoted ?: grab("\\b(?:type|write|enter)\\s+(.+)")
        val said = grab("\\b(?:message|saying|say|tell \\w+|reply)\\s+that\\s+(.+)") ?: grab("\\bsaying\\s+(.+)")
        val play = grab("\\bplay\\s+(.+)")
        val place = grab("\\b(?:navigate|directions|route|drive)\\s+to\\s+(.+)")
        val tap = grab("\\b(?:tap|click|press|select|choose)(?: on)?\\s+(?:the\\s+)?(.+)")
        val recipient = Regex("\\b(?:tell|message|text)\\s+([a-z]+)\\s+that\\b|\\bto\\s+([a-z]+)(?:\\s+on\\b|\\s+in\\b|$)").find(g)
            ?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() && it !in setOf("me", "my", "the", "it", "him", "her", "them", "office", "home") }
            ?.let { goal.substring(g.indexOf(it), g.indexOf(it) + it.length) }
        val message = if (recipient == null) said else said?.removeSuffix(" to $recipient")
        val setting = Regex("\\b(wi-?fi|bluetooth)\\b").find(g)?.groupValues?.get(1)?.let { if (it == "bluetooth") "Bluetooth" else "Wi-Fi" }
        val steps = mutableListOf<Map<String, String?>>()
        fun step(type: String, desc: String, target: String?, input: String?, outcome: String) {
            steps.add(mapOf("stepId" to "s${steps.size + 1}", "description" to desc, "actionType" to type,
                "targetIdentifier" to target, "inputArgument" to input, "expectedOutcomeDescription" to outcome))
        }
        val first = pkgs.firstOrNull() ?: "com.android.chrome"
        step("OPEN_APP", "Open $first", first, null, "$first is in the foreground")
        val messaging = first in messagingApps && (message != null || recipient != null || Regex("\\b(?:send|tell|reply)\\b").containsMatchIn(g))
        when {
            messaging -> {
                if (recipient != null) step("TAP_ELEMENT", "Open the chat with $recipient", recipient, null, "Chat with $recipient is open")
                val text = typed ?: message
                if (text != null) {
                    step("TYPE_TEXT", "Type the message", "message input", text, "Message box holds the text")
                    step("TAP_ELEMENT", "Send the message", "send", null, "Message appears as sent")
                }
            }
            place != null -> {
                step("TAP_ELEMENT", "Focus the search box", "Search here", null, "Search box focused")
                step("TYPE_TEXT", "Enter the destination", "Search here", place, "Destination suggestions shown")
                step("TAP_ELEMENT", "Start directions", "Directions", null, "Route to $place shown")
            }
            play != null -> {
                step("TAP_ELEMENT", "Open search", "search", null, "Search field focused")
                step("TYPE_TEXT", "Search for what to play", "search", play, "Results for $play shown")
                step("TAP_ELEMENT", "Play the first result", "Play", null, "$play is playing")
            }
            search != null || typed != null -> {
                if (search != null) step("TAP_ELEMENT", "Open search", "search", null, "Search field focused")
                step("TYPE_TEXT", "Type the text", if (search != null) "search" else "text field", search ?: typed, "Field holds the text")
            }
            Regex("\\b(?:picture|photo|selfie)\\b").containsMatchIn(g) && first == "com.android.camera" ->
                step("TAP_ELEMENT", "Take the picture", "Shutter", null, "Picture captured")
            setting != null && first == "com.android.settings" ->
                step("TAP_ELEMENT", "Open $setting settings", setting, null, "$setting settings shown")
            Regex("\\b(?:unread|summari[sz]e|check|read)\\b").containsMatchIn(g) && pkgs.any { it in messagingApps } ->
                pkgs.filter { it in messagingApps }.forEachIndexed { i, p ->
                    if (p != first) step("OPEN_APP", "Open $p", p, null, "$p is in the foreground")
                    step("TAP_ELEMENT", "Show unread items", "Unread", null, "Unread items listed in $p")
                }
            pkgs.isEmpty() -> step("TYPE_TEXT", "Search the web for the goal", "search", goal, "Results for the goal shown")
        }
        if (tap != null && !messaging && place == null && play == null) step("TAP_ELEMENT", "Tap $tap", tap, null, "$tap activated")
        return steps.take(5)
    }

    private fun json(v: Any?): String = when (v) {
        null -> "null"
        is String -> buildString {
            append('"')
            v.forEach { c ->
                when {
                    c == '"' -> append("\\\""); c == '\\' -> append("\\\\"); c == '\n' -> append("\\n")
                    c == '\r' -> append("\\r"); c == '\t' -> append("\\t")
                    c < ' ' -> append(String.format("\\u%04x", c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
        is List<*> -> v.joinToString(",", "[", "]") { json(it) }
        else -> v.toString()
    }
}
