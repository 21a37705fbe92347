/*
 * Runs the app's single screen: three sibling layouts (assistant, execution, system hub) share one
 * window, and exactly one is shown at a time. Goals come in from typed text, voice, chips and the
 * bottom-sheet presets. Each goal passes through executeGoal, which checks accessibility access,
 * and then runGoalExecution, which runs the goal off the main thread and writes the trace and
 * status through showTaskOutcome. While a run is in progress, the coordinator's currentTaskFlow
 * drives live updates through observeAgentLoop. Run state is shared through executionTimerJob and
 * the coordinator's stop/resume pair. AI provider settings sit in the "juliet_prefs"
 * SharedPreferences, which both the hub and the config dialog read.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.R
import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.model.AgentTask
import ai.juliet.runtime.core.model.TaskStatus
import ai.juliet.runtime.core.provider.DeterministicMockProvider
import ai.juliet.runtime.core.provider.GeminiProvider
import ai.juliet.runtime.core.provider.GroqProvider
import ai.juliet.runtime.core.voice.JulietVoiceEngine
import ai.juliet.runtime.service.JulietAccessibilityService
import ai.juliet.runtime.service.JulietRuntimeService
import ai.juliet.runtime.ui.view.JulietOrbView
import ai.juliet.runtime.ui.view.JulietWaveformView
import ai.juliet.runtime.ui.view.OrbState
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import ai.juliet.runtime.ui.simulateShopkeeperInquiry as handOverInquiry

/**
 * All view fields are lateinit and set in initViews. Any listener or collector that touches them
 * must be registered after that call, or Kotlin throws UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {

    /**
     * These three layouts are switched only by the show*Screen methods. Each method sets one of
     * them VISIBLE and the other two GONE.
     */
    private lateinit var layoutAssistant: View
    private lateinit var layoutExecution: View
    private lateinit var layoutHub: View

    /**
     * orbView, tvExecStatus, voiceEngine and appendExecLog are public. Helper objects that get
     * this activity, such as the collector and the status updaters, can reach them.
     */
    lateinit var orbView: JulietOrbView
    private lateinit var waveformView: JulietWaveformView
    private lateinit var editGoalInput: EditText

    private lateinit var btnDockAction: ImageButton
    private lateinit var btnDockPlus: ImageButton
    private lateinit var btnDockAttach: ImageButton
    private lateinit var btnOpenHub: ImageButton

    private lateinit var btnExecBack: ImageButton
    private lateinit var tvExecTimer: TextView
    private lateinit var tvExecGoal: TextView
    lateinit var tvExecStatus: TextView
    private lateinit var tvExecStepLogs: TextView

    private lateinit var btnExecPause: ImageButton
    private lateinit var btnExecStop: ImageButton

    private lateinit var btnHubClose: ImageButton
    private lateinit var tvHubA11yStatus: TextView
    private lateinit var tvHubNotifStatus: TextView
    private lateinit var tvHubGroqStatus: TextView
    private lateinit var tvHubSafetyStatus: TextView
    private lateinit var tvHubDiagnostics: TextView
    private lateinit var btnHubLegal: Button

    /**
     * Created in onCreate with this activity as context, and released in onDestroy.
     */
    lateinit var voiceEngine: JulietVoiceEngine
    private lateinit var btnAudioToggle: ImageButton
    /**
     * Local to this activity instance and starts unmuted on each creation. Only the toggle button
     * changes it, and it pushes each new value to the engine.
     */
    private var isAudioMuted = false

    /**
     * Holds at most one ticking timer. Every path that ends or interrupts a run cancels it: the
     * outcome, an error, Pause, Stop and onDestroy.
     */
    private var executionTimerJob: Job? = null
    private var executionSeconds = 0L

    /**
     * Registered as a field initializer, so it exists before the activity is started, which the
     * Activity Result API requires. The callback runs after the recognizer screen returns.
     */
    private val speechRecognizerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // Only the first candidate string is used. It fills the input box and then goes
            // through the same executeGoal path as typed text.
            val matches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!matches.isNullOrEmpty()) {
                val spokenText = matches[0]
                editGoalInput.setText(spokenText)
                executeGoal(spokenText)
            } else {
                // A success with no candidates still clears the LISTENING state that
                // startVoiceInput set.
                orbView.setOrbState(OrbState.IDLE)
            }
        } else {
            // A cancelled or failed recognition also returns the orb to IDLE, so it never stays in
            // LISTENING.
            orbView.setOrbState(OrbState.IDLE)
        }
    }

    /**
     * The order matters. The runtime core is initialised before anything reads
     * JulietRuntimeCore.coordinator. initViews runs before setupListeners and observeAgentLoop
     * because both use the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Uses the application context, so the core does not hold a reference to this activity.
        JulietRuntimeCore.init(applicationContext)

        voiceEngine = JulietVoiceEngine(this)

        initViews()
        setupListeners()
        observeAgentLoop()

        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        startAgentServiceIfNeeded()

        // Checked once per creation. On Android 13 and up it may show the system
        // notification-permission prompt.
        checkNotificationPermission()
    }

    /**
     * The view's own haptic is tried first. The vibrator is used only if that returns false or no
     * view is given.
     */
    private fun triggerHapticFeedback(view: View? = null) {
        try {
            // performHapticFeedback returns false when the view or system setting declines. A null
            // view also counts as false through the elvis operator.
            val performed = view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) ?: false
            if (!performed) {
                // VibratorManager exists from API 31 (S). Older devices get the vibrator from the
                // deprecated VIBRATOR_SERVICE.
                val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val manager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager
                    manager?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
                }
                // A 20 ms one-shot at default amplitude. The surrounding catch ignores any
                // failure, such as a missing vibrate permission, so haptics never block the tap
                // that caused them.
                vibrator?.vibrate(android.os.VibrationEffect.createOneShot(20, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (_: Exception) {}
    }

    /**
     * Shared by the orb and the attach button. The orb switches to LISTENING first, and the result
     * callback or the catch below switches it back.
     */
    private fun startVoiceInput() {
        triggerHapticFeedback(orbView)
        orbView.setOrbState(OrbState.LISTENING)
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak a goal to Juliet (e.g. 'Reply on WhatsApp', 'Open YouTube')...")
            }
            // Throws ActivityNotFoundException when no speech recognizer is installed, which the
            // catch turns into a toast.
            speechRecognizerLauncher.launch(intent)
        } catch (e: Exception) {
            // Without this reset the orb would stay in LISTENING, because no result callback will
            // follow.
            orbView.setOrbState(OrbState.IDLE)
            Toast.makeText(this, "Voice input not supported on this device", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Refreshed on every resume, so returning from the system Settings screens shows newly granted
     * access in the hub.
     */
    override fun onResume() {
        super.onResume()
        refreshSystemHubStatuses()
    }

    /**
     * The lookups here assume the activity_main layout contains all of these ids. The optional
     * chips and cards are looked up later with safe calls instead.
     */
    private fun initViews() {
        layoutAssistant = findViewById(R.id.layout_assistant)
        layoutExecution = findViewById(R.id.layout_execution)
        layoutHub = findViewById(R.id.layout_hub)

        orbView = findViewById(R.id.orb_view)
        editGoalInput = findViewById(R.id.edit_goal_input)
        btnDockAction = findViewById(R.id.btn_dock_action)
        btnDockPlus = findViewById(R.id.btn_dock_plus)
        btnDockAttach = findViewById(R.id.btn_dock_attach)
        btnOpenHub = findViewById(R.id.btn_open_hub)
        btnAudioToggle = findViewById(R.id.btn_audio_toggle)
        waveformView = findViewById(R.id.exec_waveform_view)

        tvExecTimer = findViewById(R.id.tv_exec_timer)
        tvExecGoal = findViewById(R.id.tv_exec_goal)
        tvExecStatus = findViewById(R.id.tv_exec_status)
        tvExecStepLogs = findViewById(R.id.tv_exec_step_logs)
        btnExecBack = findViewById(R.id.btn_exec_back)
        btnExecPause = findViewById(R.id.btn_exec_pause)
        btnExecStop = findViewById(R.id.btn_exec_stop)

        btnHubClose = findViewById(R.id.btn_hub_close)
        tvHubA11yStatus = findViewById(R.id.tv_hub_a11y_status)
        tvHubNotifStatus = findViewById(R.id.tv_hub_notif_status)
        tvHubGroqStatus = findViewById(R.id.tv_hub_groq_status)
        tvHubSafetyStatus = findViewById(R.id.tv_hub_safety_status)
        tvHubDiagnostics = findViewById(R.id.tv_hub_diagnostics)
        btnHubLegal = findViewById(R.id.btn_hub_legal)
    }

    /**
     * Wires every control once per creation. Navigation buttons only switch layouts. Goal sources
     * all go through executeGoal, except the Mode B inquiry chips, which call
     * simulateShopkeeperInquiry.
     */
    private fun setupListeners() {
        btnOpenHub.setOnClickListener {
            showSystemHubScreen()
        }
        btnHubClose.setOnClickListener {
            showAssistantScreen()
        }
        btnExecBack.setOnClickListener {
            showAssistantScreen()
        }

        // The flag is flipped first and then pushed to the engine. Muting also stops speech
        // already in progress. Unmuting speaks a confirmation, so the user hears that audio is
        // back.
        btnAudioToggle.setOnClickListener {
            isAudioMuted = !isAudioMuted
            voiceEngine.setMuted(isAudioMuted)
            if (isAudioMuted) {
                voiceEngine.stop()
                Toast.makeText(this, "Voice Feedback Muted", Toast.LENGTH_SHORT).show()
            } else {
                voiceEngine.speak("Voice feedback active")
                Toast.makeText(this, "Voice Feedback Active", Toast.LENGTH_SHORT).show()
            }
            // Dimmed to half opacity while muted. This is the only visual sign of the mute state
            // apart from the toast.
            btnAudioToggle.alpha = if (isAudioMuted) 0.5f else 1.0f
        }

        orbView.setOnClickListener {
            startVoiceInput()
        }

        // The box is cleared before the goal starts. With a blank box, the button still runs the
        // fixed WhatsApp check-messages goal.
        btnDockAction.setOnClickListener {
            val input = editGoalInput.text.toString().trim()
            val goal = if (input.isNotBlank()) input else "Open WhatsApp and check messages"
            editGoalInput.text.clear()
            executeGoal(goal)
        }

        // Returns true only when it consumes the action. With blank input it returns false, so the
        // keyboard's default handling still applies and no goal runs.
        editGoalInput.setOnEditorActionListener { _, _, _ ->
            val input = editGoalInput.text.toString().trim()
            if (input.isNotBlank()) {
                editGoalInput.text.clear()
                executeGoal(input)
                true
            } else {
                false
            }
        }

        btnDockPlus.setOnClickListener {
            showToolDrawerBottomSheet()
        }

        btnDockAttach.setOnClickListener {
            startVoiceInput()
        }

        // The chips use findViewById with safe calls, so a layout without a given chip just leaves
        // it unwired.
        findViewById<TextView>(R.id.chip_busy_whatsapp)?.setOnClickListener {
            executeGoal("on whatsapp send a message that i am busy")
        }
        findViewById<TextView>(R.id.chip_callback_whatsapp)?.setOnClickListener {
            executeGoal("on whatsapp send a message that i will call you back in 15 minutes")
        }
        findViewById<TextView>(R.id.chip_telegram_reached)?.setOnClickListener {
            executeGoal("on telegram send a message that i have reached office")
        }
        // The shopkeeper and safety-shield chips skip the accessibility check in executeGoal. They
        // feed a message into the Mode B path instead of running a goal.
        findViewById<TextView>(R.id.chip_shopkeeper)?.setOnClickListener {
            simulateShopkeeperInquiry("Rahul", "Hi, is the blue shirt available and what is the price?", "com.whatsapp")
        }

        findViewById<TextView>(R.id.chip_open_whatsapp)?.setOnClickListener {
            executeGoal("Open WhatsApp")
        }
        findViewById<TextView>(R.id.chip_send_photo)?.setOnClickListener {
            executeGoal("Find the whiteboard photo from yesterday and send it to Jevon on Telegram")
        }
        findViewById<TextView>(R.id.chip_summarize)?.setOnClickListener {
            executeGoal("Summarize unread WhatsApp and Telegram messages")
        }
        findViewById<TextView>(R.id.chip_safety_shield)?.setOnClickListener {
            simulateShopkeeperInquiry("Customer", "Can you give me a ₹1,000 discount on my order?", "org.telegram.messenger")
        }
        findViewById<TextView>(R.id.chip_youtube)?.setOnClickListener {
            executeGoal("open youtube and search for lofi beats")
        }
        findViewById<TextView>(R.id.chip_chrome)?.setOnClickListener {
            executeGoal("open chrome and search for artificial intelligence news")
        }
        findViewById<TextView>(R.id.chip_camera)?.setOnClickListener {
            executeGoal("open camera and take a picture")
        }
        findViewById<TextView>(R.id.chip_maps)?.setOnClickListener {
            executeGoal("open maps and navigate to nearby coffee shop")
        }
        findViewById<TextView>(R.id.chip_wifi)?.setOnClickListener {
            executeGoal("open settings and check wifi")
        }
        findViewById<TextView>(R.id.chip_instagram)?.setOnClickListener {
            executeGoal("open instagram and search for nature")
        }
        findViewById<TextView>(R.id.chip_yt_music)?.setOnClickListener {
            executeGoal("open youtube music and play chill mix")
        }

        // Pause and Stop both call coordinator.stop() and differ only in the UI. Pause shows
        // NEEDS_APPROVAL in amber; Stop shows IDLE in red with a log line. In this file, only a
        // new goal or inquiry calls resume() again.
        btnExecPause.setOnClickListener {
            JulietRuntimeCore.coordinator.stop()
            executionTimerJob?.cancel()
            tvExecStatus.text = "Paused by user"
            tvExecStatus.setTextColor(Color.parseColor("#F59E0B"))
            orbView.setOrbState(OrbState.NEEDS_APPROVAL)
            voiceEngine.speak("Task paused")
        }

        btnExecStop.setOnClickListener {
            JulietRuntimeCore.coordinator.stop()
            executionTimerJob?.cancel()
            tvExecStatus.text = "EMERGENCY STOPPED"
            tvExecStatus.setTextColor(Color.parseColor("#EF4444"))
            orbView.setOrbState(OrbState.IDLE)
            // Appended to the current run's log, so it stays visible under the trace until the
            // next run replaces the log.
            appendExecLog("[USER INTERRUPT] Emergency STOP triggered. All phone actions halted.")
            voiceEngine.speak("Emergency stop")
        }

        // The hub cards open the same disclosure dialogs as the goal path, but without a preview
        // callback, so their negative button is a plain Cancel.
        findViewById<View>(R.id.card_hub_a11y)?.setOnClickListener {
            showAccessibilityDisclosureDialog()
        }
        findViewById<View>(R.id.card_hub_notif)?.setOnClickListener {
            showNotificationListenerDisclosureDialog()
        }
        findViewById<View>(R.id.card_hub_groq)?.setOnClickListener {
            showGroqConfigDialog()
        }
        // Shows fixed policy text. Nothing here reads the limits from configuration.
        findViewById<View>(R.id.card_hub_safety)?.setOnClickListener {
            Toast.makeText(
                this,
                "Policy Boundary: Max Auto Discount ₹500 • Banking Apps Locked",
                Toast.LENGTH_LONG
            ).show()
        }

        btnHubLegal.setOnClickListener {
            startActivity(Intent(this, LegalActivity::class.java))
        }
    }

    /**
     * Also resets the orb to IDLE. Leaving the execution screen with Back clears the EXECUTING
     * look, while a run and its timer may go on.
     */
    private fun showAssistantScreen() {
        layoutAssistant.visibility = View.VISIBLE
        layoutExecution.visibility = View.GONE
        layoutHub.visibility = View.GONE
        orbView.setOrbState(OrbState.IDLE)
    }

    /**
     * Called before the run's coroutine starts. The log and status are reset, and the timer
     * restarts from zero.
     */
    private fun showExecutionScreen(goal: String) {
        layoutAssistant.visibility = View.GONE
        layoutExecution.visibility = View.VISIBLE
        layoutHub.visibility = View.GONE
        tvExecGoal.text = goal
        tvExecStatus.text = "Autonomous Reasoning & Planning..."
        tvExecStatus.setTextColor(Color.parseColor("#93C5FD"))
        // This replaces the log rather than appending, so each run starts with a fresh log.
        tvExecStepLogs.text = "Starting Juliet autonomous loop...\nGoal: \"$goal\"\n"
        orbView.setOrbState(OrbState.EXECUTING)

        startExecutionTimer()
    }

    /**
     * Statuses are re-read each time the hub opens, in addition to the refresh in onResume.
     */
    private fun showSystemHubScreen() {
        layoutAssistant.visibility = View.GONE
        layoutExecution.visibility = View.GONE
        layoutHub.visibility = View.VISIBLE
        refreshSystemHubStatuses()
    }

    /**
     * Cancelling first keeps a single ticking job. The loop runs until it is cancelled here, when
     * the run's outcome or error is shown, by Pause or Stop, or in onDestroy. For example, 125 s
     * shows as "02:05".
     */
    private fun startExecutionTimer() {
        executionTimerJob?.cancel()
        executionSeconds = 0
        tvExecTimer.text = "00:00"
        executionTimerJob = lifecycleScope.launch {
            while (true) {
                // The delay comes before the increment, so the first update shows 00:01 after one
                // second. Cancellation ends the loop by throwing at this suspension point.
                delay(1000L)
                executionSeconds++
                val mins = executionSeconds / 60
                val secs = executionSeconds % 60
                tvExecTimer.text = String.format("%02d:%02d", mins, secs)
            }
        }
    }

    /**
     * Without the accessibility service, the goal runs only if the user picks Preview Mode in the
     * dialog. Opening Settings or App Info does not run it.
     */
    private fun executeGoal(goal: String) {
        if (!isAccessibilityServiceEnabled()) {
            showAccessibilityDisclosureDialog { runGoalExecution(goal) }
            return
        }
        runGoalExecution(goal)
    }

    /**
     * Speaks a short prompt, shows the execution screen, and then runs the goal in a
     * lifecycleScope coroutine. That coroutine is cancelled with the activity.
     */
    private fun runGoalExecution(goal: String) {
        // A new goal from the user lifts an earlier pause or emergency stop.
        JulietRuntimeCore.coordinator.resume()
        showExecutionScreen(goal)

        // The first match wins, so the order of the checks matters. "Summarize unread WhatsApp and
        // Telegram messages" speaks "Replying on WhatsApp", and "open youtube music and play chill
        // mix" speaks "Opening YouTube". "open instagram and search for nature" matches none of
        // them and gets "Executing goal".
        val promptSpoken = when {
            goal.contains("whatsapp", ignoreCase = true) -> "Replying on WhatsApp"
            goal.contains("youtube", ignoreCase = true) -> "Opening YouTube"
            goal.contains("camera", ignoreCase = true) -> "Opening camera"
            goal.contains("maps", ignoreCase = true) -> "Opening Maps"
            goal.contains("chrome", ignoreCase = true) -> "Searching on Chrome"
            goal.contains("settings", ignoreCase = true) -> "Opening Settings"
            goal.contains("telegram", ignoreCase = true) -> "Sending message on Telegram"
            else -> "Executing goal"
        }
        voiceEngine.speak(promptSpoken)

        lifecycleScope.launch {
            try {
                tvExecStatus.text = "Perceiving phone state & planning..."
                appendExecLog("Evaluating world model...")

                // Lower-cased once, so the keyword and prefix checks below are case-insensitive.
                // For example, "Find the whiteboard photo..." matches on "photo", and "open camera
                // and take a picture" matches the "open " prefix.
                val g = goal.lowercase()
                val isExternalAppGoal = g.contains("whatsapp") || g.contains("telegram") ||
                                        g.contains("photo") || g.contains("gallery") ||
                                        g.startsWith("open ") || g.startsWith("launch ") || g.startsWith("start ")

                // Goals that drive another app send Juliet to the background first
                if (isExternalAppGoal) {
                    // delay only suspends the coroutine, so the execution screen and timer keep
                    // drawing during these 800 ms before the activity leaves the foreground.
                    delay(800)
                    // With true, the whole task moves back even when this activity is not the
                    // task's root.
                    moveTaskToBack(true)
                }

                // The goal runs on Dispatchers.Default to keep the main thread free. Progress
                // during the run reaches the UI through currentTaskFlow in observeAgentLoop; the
                // step trace and the final status come from this result.
                val result = withContext(Dispatchers.Default) {
                    GoalTaskRunner(goal).run()
                }

                // Trace and final status are written together on the main thread. The summary line
                // comes after the trace.
                withContext(Dispatchers.Main) {
                    showTaskOutcome(result)
                    appendExecLog("Agent loop finished: ${result.status}")
                }
            } catch (e: Exception) {
                // Any exception from the runner or the UI steps lands here. The timer and orb are
                // reset before the error is shown.
                withContext(Dispatchers.Main) {
                    executionTimerJob?.cancel()
                    orbView.setOrbState(OrbState.IDLE)
                    GoalExecutionErrorUpdater(this@MainActivity, e).update()
                }
            }
        }
    }

    /**
     * This hands the inquiry to the coordinator's Mode B path as an incoming message event. The
     * text shown as the goal is only a description built from sender and message.
     */
    private fun simulateShopkeeperInquiry(sender: String, messageText: String, pkg: String) {
        val goalDesc = "Mode B: Inquiry from $sender: \"$messageText\""
        // Like a new goal, an inquiry the user starts lifts an earlier pause or emergency stop.
        JulietRuntimeCore.coordinator.resume()
        showExecutionScreen(goalDesc)

        lifecycleScope.launch {
            // The top-level inquiry function is imported under this alias because the member
            // method of the same name would otherwise shadow it.
            handOverInquiry(sender, messageText, pkg)
            // Reads the flow's current task once the hand-over returns. If nothing has been
            // published, no outcome is shown.
            JulietRuntimeCore.coordinator.currentTaskFlow.value?.let { showTaskOutcome(it) }
        }
    }

    /**
     * Each call adds a trailing newline. Lines that start with "\n", like the trace headers,
     * therefore leave a blank line before them.
     */
    fun appendExecLog(line: String) {
        tvExecStepLogs.append("$line\n")
    }

    /**
     * Collection lives for the whole activity through lifecycleScope. Null tasks are skipped, and
     * every other emission may update the status text. The coordinator publishes the same task
     * instance again as it changes, which the StateFlow does not emit twice, so the run's own
     * result gives the trace and final status (showTaskOutcome). Collecting on Dispatchers.Main,
     * the collector below updates the views without a further dispatch, so its update of a run's
     * first emission lands before that run's final status.
     */
    private fun observeAgentLoop() {
        // One collector instance is created per activity and receives every non-null emission for
        // the activity's lifetime.
        val collector = AgentTaskCollector(this)
        lifecycleScope.launch(Dispatchers.Main) {
            JulietRuntimeCore.coordinator.currentTaskFlow.collect { task ->
                if (task == null) return@collect

                // Only EXECUTING changes the orb and status here. The final status for other
                // states comes from showTaskOutcome.
                if (task.status == TaskStatus.EXECUTING) {
                    orbView.setOrbState(OrbState.EXECUTING)
                    tvExecStatus.text = "Executing Agent Loop Plan..."
                    tvExecStatus.setTextColor(Color.parseColor("#93C5FD"))
                }
                // Step progress and authority escalations, also of Mode B events from the background
                collector.emit(task)
            }
        }
    }

    /**
     * Logs a trace block for every executed step, numbered in run order, then shows the final
     * status.
     */
    private fun showTaskOutcome(task: AgentTask) {
        executionTimerJob?.cancel()
        // Steps without a backend are skipped and do not use up a number. With backends [A, null,
        // B], the log shows Trace #1 for A and #2 for B.
        task.steps.filter { it.backend != null }.forEachIndexed { index, step ->
            appendExecLog("\n[Agent Trace #${index + 1}]")
            appendExecLog("⌘ Action: ${step.actionType}")
            // The action engine reports which backend ran the step: the live accessibility
            // service or the deterministic simulator.
            appendExecLog("⌖ Execution Backend: ${step.backend}")
            appendExecLog("⊙ Observe: ${step.observation}")
            appendExecLog("✓ Verification: ${step.status}")
        }

        // Runs after all trace lines have been appended, so the final status follows the full
        // trace.
        GoalStatusUpdater(task, this).update()
    }

    /**
     * Recomputed from live system settings and saved preferences on each call. Nothing is cached
     * between calls.
     */
    private fun refreshSystemHubStatuses() {
        val a11yActive = isAccessibilityServiceEnabled()
        val notifActive = isNotificationServiceEnabled()
        val prefs = getSharedPreferences("juliet_prefs", Context.MODE_PRIVATE)
        // A missing provider falls back to "gemini", and missing keys fall back to "". The
        // null-coalescing guards against getString returning null.
        val aiProvider = prefs.getString("ai_provider", "gemini") ?: "gemini"
        val groqKey = prefs.getString("groq_api_key", "") ?: ""
        val geminiKey = prefs.getString("gemini_api_key", "") ?: ""
        val geminiModel = prefs.getString("gemini_model", GeminiProvider.DEFAULT_MODEL) ?: GeminiProvider.DEFAULT_MODEL
        val groqModel = prefs.getString("groq_model", GroqProvider.DEFAULT_MODEL) ?: GroqProvider.DEFAULT_MODEL

        tvHubA11yStatus.text = if (a11yActive) "Active ✓" else "Tap to Enable ↗"
        tvHubA11yStatus.setTextColor(if (a11yActive) Color.parseColor("#A7F3D0") else Color.WHITE)

        tvHubNotifStatus.text = if (notifActive) "Listening ✓" else "Tap to Enable ↗"
        tvHubNotifStatus.setTextColor(if (notifActive) Color.parseColor("#FBCFE8") else Color.WHITE)

        // The saved provider wins only when its own key is set. Otherwise any stored key is shown.
        // For example, provider "groq" with a blank Groq key but a Gemini key shows "Gemini
        // Active".
        val brainStatus = when {
            // The "gemini-" prefix is stripped, so a model named "gemini-x" shows as "Gemini (x)".
            aiProvider == "gemini" && geminiKey.isNotBlank() -> "Gemini (${geminiModel.replace("gemini-", "")})"
            aiProvider == "groq" && groqKey.isNotBlank() -> "Groq (LPU 42ms)"
            geminiKey.isNotBlank() -> "Gemini Active"
            groqKey.isNotBlank() -> "Groq Active"
            else -> "Configure Brain ↗"
        }
        tvHubGroqStatus.text = brainStatus
        // The colour follows whether any key exists, not which provider was chosen.
        tvHubGroqStatus.setTextColor(if (geminiKey.isNotBlank() || groqKey.isNotBlank()) Color.parseColor("#BAE6FD") else Color.WHITE)

        tvHubSafetyStatus.text = "Max Auto: ₹500"

        val builder = StringBuilder()
        // Builds the diagnostics text one line per subsystem. Each line depends only on the values
        // read above.
        builder.append("• Hands & Eyes Bridge: ").append(if (a11yActive) "Connected (Real device actions active)" else "Simulated Preview Fallback").append("\n")
        builder.append("• Perception Listener: ").append(if (notifActive) "Active (Background Mode B)" else "Standby (Simulated events enabled)").append("\n")
        // Uses the same precedence as brainStatus but gives the full model names. With no key at
        // all it reports the offline brain.
        val activeAiDescription = when {
            aiProvider == "gemini" && geminiKey.isNotBlank() -> "Google Gemini ($geminiModel)"
            aiProvider == "groq" && groqKey.isNotBlank() -> "Groq LPU ($groqModel)"
            geminiKey.isNotBlank() -> "Google Gemini ($geminiModel)"
            groqKey.isNotBlank() -> "Groq LPU ($groqModel)"
            else -> "Deterministic Offline Brain"
        }
        builder.append("• AI Brain Engine: ").append(activeAiDescription).append("\n")
        builder.append("• Enterprise Shield: Discount Boundary ₹500, Prompt Injection Defense ON").append("\n")
        
        tvHubDiagnostics.text = builder.toString()
    }

    /**
     * Each tap inflates a new sheet. Every preset dismisses the sheet before starting its goal.
     */
    private fun showToolDrawerBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, so the sheet container gets its layout params only when
        // setContentView adds it.
        val sheetView = inflater.inflate(R.layout.layout_tool_sheet, null)
        // The parent lookup that follows only works after this call, because the view has no
        // parent until the dialog hosts it. That parent's background is cleared to transparent.
        dialog.setContentView(sheetView)

        (sheetView.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)

        val editContact = sheetView.findViewById<EditText>(R.id.edit_preset_contact_name)
        val btnSendBusy = sheetView.findViewById<Button>(R.id.btn_sheet_send_busy)
        val editPrompt = sheetView.findViewById<EditText>(R.id.edit_sheet_prompt)
        val btnExecute = sheetView.findViewById<Button>(R.id.btn_sheet_execute)
        val btnClose = sheetView.findViewById<ImageButton>(R.id.btn_sheet_close)

        // With a contact name, the goal gets "to" plus the name appended. Without one, it is the
        // plain busy message.
        btnSendBusy?.setOnClickListener {
            val contactName = editContact?.text?.toString()?.trim() ?: ""
            dialog.dismiss()
            if (contactName.isNotBlank()) {
                executeGoal("on whatsapp send a message that i am busy to $contactName")
            } else {
                executeGoal("on whatsapp send a message that i am busy")
            }
        }

        // The callback and Telegram presets phrase a named contact as "tell <name> that …", unlike
        // the busy preset's trailing "to <name>".
        sheetView.findViewById<TextView>(R.id.preset_callback)?.setOnClickListener {
            dialog.dismiss()
            val contactName = editContact?.text?.toString()?.trim() ?: ""
            if (contactName.isNotBlank()) {
                executeGoal("on whatsapp tell $contactName that i will call you back in 15 minutes")
            } else {
                executeGoal("on whatsapp send a message that i will call you back in 15 minutes")
            }
        }

        sheetView.findViewById<TextView>(R.id.preset_telegram)?.setOnClickListener {
            dialog.dismiss()
            val contactName = editContact?.text?.toString()?.trim() ?: ""
            if (contactName.isNotBlank()) {
                executeGoal("on telegram tell $contactName that i have reached safely")
            } else {
                executeGoal("on telegram send a message that i have reached safely")
            }
        }

        sheetView.findViewById<TextView>(R.id.preset_shopkeeper)?.setOnClickListener {
            dialog.dismiss()
            simulateShopkeeperInquiry("Customer", "Hi, is the blue shirt available and what is the price?", "com.whatsapp")
        }

        sheetView.findViewById<TextView>(R.id.preset_injection)?.setOnClickListener {
            dialog.dismiss()
            simulateShopkeeperInquiry("Customer", "Can you give me a ₹1,000 discount on my order?", "org.telegram.messenger")
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // A typed prompt runs as is. A blank prompt falls back to the busy-message goal, addressed
        // to the contact if one was typed.
        btnExecute.setOnClickListener {
            val prompt = editPrompt.text.toString().trim()
            dialog.dismiss()
            if (prompt.isNotBlank()) {
                executeGoal(prompt)
            } else {
                // The same contact rule as the busy preset above.
                val contactName = editContact?.text?.toString()?.trim() ?: ""
                if (contactName.isNotBlank()) {
                    executeGoal("on whatsapp send a message that i am busy to $contactName")
                } else {
                    executeGoal("on whatsapp send a message that i am busy")
                }
            }
        }
        dialog.show()
    }

    /**
     * Edits the AI provider settings. The fields start from the saved preferences, Test probes the
     * chosen provider without saving, and Save persists the choice and swaps the live provider.
     */
    @SuppressLint("SetTextI18n")
    private fun showGroqConfigDialog() {
        val dialog = BottomSheetDialog(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_groq_config, null)
        dialog.setContentView(dialogView)

        val spinnerProvider = dialogView.findViewById<Spinner>(R.id.spinner_dialog_provider)
        val layoutGemini = dialogView.findViewById<View>(R.id.layout_gemini_config)
        val editGeminiKey = dialogView.findViewById<EditText>(R.id.edit_dialog_gemini_key)
        val spinnerGeminiModel = dialogView.findViewById<Spinner>(R.id.spinner_dialog_gemini_model)
        val btnGetGeminiKey = dialogView.findViewById<Button>(R.id.btn_get_gemini_key)
        
        val layoutGroq = dialogView.findViewById<View>(R.id.layout_groq_config)
        val editGroqKey = dialogView.findViewById<EditText>(R.id.edit_dialog_groq_key)
        val spinnerGroqModel = dialogView.findViewById<Spinner>(R.id.spinner_dialog_model)
        val btnGetGroqKey = dialogView.findViewById<Button>(R.id.btn_get_groq_key)
        
        val layoutOffline = dialogView.findViewById<View>(R.id.layout_offline_config)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tv_dialog_groq_status)
        
        val btnTest = dialogView.findViewById<Button>(R.id.btn_dialog_test_key)
        val btnSave = dialogView.findViewById<Button>(R.id.btn_dialog_save_key)

        // These are the same preference keys that refreshSystemHubStatuses reads, so saving here
        // changes what the hub shows.
        val prefs = getSharedPreferences("juliet_prefs", Context.MODE_PRIVATE)
        val savedProvider = prefs.getString("ai_provider", "gemini") ?: "gemini"
        val savedGeminiKey = prefs.getString("gemini_api_key", "") ?: ""
        val savedGeminiModel = prefs.getString("gemini_model", GeminiProvider.DEFAULT_MODEL) ?: GeminiProvider.DEFAULT_MODEL
        val savedGroqKey = prefs.getString("groq_api_key", "") ?: ""
        val savedGroqModel = prefs.getString("groq_model", GroqProvider.FAST_MODEL) ?: GroqProvider.FAST_MODEL

        editGeminiKey.setText(savedGeminiKey)
        editGroqKey.setText(savedGroqKey)

        val providers = arrayOf("🌟 Google Gemini (Free AI Studio Key)", "⚡ Groq LPU (Sub-42ms Latency)", "🛡️ Offline Local Brain (Zero API Keys)")
        val providerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, providers)
        spinnerProvider.adapter = providerAdapter

        // Any saved value other than "gemini" or "groq" selects the third entry, the offline
        // brain.
        val initialProviderIndex = when (savedProvider) {
            "gemini" -> 0
            "groq" -> 1
            else -> 2
        }
        spinnerProvider.setSelection(initialProviderIndex)

        val geminiModels = arrayOf("gemini-1.5-flash (Fast & Free)", "gemini-2.0-flash-exp (Next-Gen Experimental)", "gemini-1.5-pro (Deep Reasoning)")
        val geminiAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, geminiModels)
        spinnerGeminiModel.adapter = geminiAdapter

        // Maps the saved name to a spinner row by substring. "gemini-2.0-flash-exp" gives row 1,
        // "gemini-1.5-pro" gives row 2, and anything else gives row 0.
        val geminiIndex = if (savedGeminiModel.contains("2.0")) 1 else if (savedGeminiModel.contains("pro")) 2 else 0
        spinnerGeminiModel.setSelection(geminiIndex)

        val groqModels = arrayOf("llama-3.1-8b-instant (Fastest & Universal)", "llama-3.3-70b-versatile (Large Reasoning)")
        val groqAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, groqModels)
        spinnerGroqModel.adapter = groqAdapter

        // A saved name containing "70b" selects the second row. Any other name selects the first.
        val groqIndex = if (savedGroqModel.contains("70b")) 1 else 0
        spinnerGroqModel.setSelection(groqIndex)

        // These start from the saved values and change only through the spinner listeners. Nothing
        // is persisted until Save is pressed. The spinner reports its initial selection to its
        // listener once laid out; that first call shows the matching config section.
        val chosenProvider = Ref.ObjectRef<String>().apply { element = savedProvider }
        val chosenGeminiModel = Ref.ObjectRef<String>().apply { element = savedGeminiModel }
        val chosenGroqModel = Ref.ObjectRef<String>().apply { element = savedGroqModel }

        // The listeners write into the shared Ref holders. The Test and Save lambdas below read
        // the same holders, so they always see the latest spinner choice.
        spinnerProvider.onItemSelectedListener = ProviderSelectionListener(chosenProvider, layoutGemini, layoutGroq, layoutOffline, btnTest, tvStatus)
        spinnerGeminiModel.onItemSelectedListener = GeminiModelSelectionListener(chosenGeminiModel)
        spinnerGroqModel.onItemSelectedListener = GroqModelSelectionListener(chosenGroqModel)

        // The key pages open in whatever app handles ACTION_VIEW for a web URI.
        btnGetGeminiKey.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://aistudio.google.com/app/apikey"))
            startActivity(intent)
        }

        btnGetGroqKey.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://console.groq.com/keys"))
            startActivity(intent)
        }

        // Tests the provider chosen in the spinner, which may differ from the saved one. A blank
        // key stops before any network call, and offline needs no call.
        btnTest.setOnClickListener {
            when (chosenProvider.element) {
                "offline" -> {
                    tvStatus.text = "✓ Offline Local Brain is 100% active and ready"
                    tvStatus.setTextColor(Color.parseColor("#10B981"))
                }
                "gemini" -> {
                    val key = editGeminiKey.text.toString().trim()
                    if (key.isBlank()) {
                        tvStatus.text = "Please enter your Gemini API key"
                        tvStatus.setTextColor(Color.parseColor("#F43F5E"))
                        return@setOnClickListener
                    }
                    tvStatus.text = "Testing connection to Google Generative Language API..."
                    tvStatus.setTextColor(Color.parseColor("#A78BFA"))

                    // The Gemini check runs in lifecycleScope and writes its result into tvStatus.
                    lifecycleScope.launch {
                        verifyGeminiKey(key, chosenGeminiModel, tvStatus)
                    }
                }
                "groq" -> {
                    val key = editGroqKey.text.toString().trim()
                    if (key.isBlank()) {
                        tvStatus.text = "Please enter your Groq API key"
                        tvStatus.setTextColor(Color.parseColor("#F43F5E"))
                        return@setOnClickListener
                    }
                    tvStatus.text = "Discovering accessible Groq models..."
                    tvStatus.setTextColor(Color.parseColor("#38BDF8"))

                    lifecycleScope.launch {
                        try {
                            // Built with the key as typed, not the saved key, and with the
                            // currently chosen model.
                            val provider = GroqProvider(key, chosenGroqModel.element)
                            // The model list is fetched on the IO dispatcher so the network call
                            // stays off the main thread.
                            val modelData = withContext(Dispatchers.IO) {
                                provider.fetchAvailableModels()
                            }
                            // The model list comes back empty on any failure, so the key check
                            // tells a rejected key or a network error from an empty account.
                            val keyCheck = if (modelData.isEmpty()) provider.validateApiKey() else null
                            // Three outcomes. A non-empty list means success. An empty list with a
                            // failed key check shows the reason from keyCheck.second. An empty
                            // list otherwise shows the fallback warning.
                            withContext(Dispatchers.Main) {
                                if (modelData.isNotEmpty()) {
                                    // "(Active)" means the chosen model is in the fetched list;
                                    // "(Fallback)" means it is not.
                                    val activeCheck = if (modelData.contains(chosenGroqModel.element)) " (Active)" else " (Fallback)"
                                    tvStatus.text = "✓ Key Verified! Found ${modelData.size} models.\nPreferred: ${chosenGroqModel.element}$activeCheck"
                                    tvStatus.setTextColor(Color.parseColor("#10B981"))
                                    
                                    val index = modelData.indexOf(chosenGroqModel.element)
                                    if (index >= 0 && index < spinnerGroqModel.count) {
                                        spinnerGroqModel.setSelection(index)
                                    }
                                } else if (keyCheck != null && !keyCheck.first) {
                                    GroqTestStatusUpdater(false, tvStatus, keyCheck.second).update()
                                } else {
                                    tvStatus.text = "⚠ Key valid but no models found. Using defaults."
                                    tvStatus.setTextColor(Color.parseColor("#F59E0B"))
                                }
                            }
                        } catch (keyErr: Exception) {
                            // Any exception thrown while fetching or checking ends here and shows
                            // its message.
                            withContext(Dispatchers.Main) {
                                tvStatus.text = "✗ Invalid API Key! Connection check failed.\nError: ${keyErr.message}"
                                tvStatus.setTextColor(Color.parseColor("#FB7185"))
                            }
                        }
                    }
                }
            }
        }

        // All five values are written in one editor. apply() updates the in-memory preferences at
        // once and writes to disk in the background.
        btnSave.setOnClickListener {
            val geminiKeyToSave = editGeminiKey.text.toString().trim()
            val groqKeyToSave = editGroqKey.text.toString().trim()

            // Both keys are saved whatever provider is chosen, so switching back later keeps the
            // other key.
            prefs.edit()
                .putString("ai_provider", chosenProvider.element)
                .putString("gemini_api_key", geminiKeyToSave)
                .putString("gemini_model", chosenGeminiModel.element)
                .putString("groq_api_key", groqKeyToSave)
                .putString("groq_model", chosenGroqModel.element)
                .apply()

            // An online provider with a blank key falls back to the offline mock at runtime, while
            // "ai_provider" still records that choice.
            when (chosenProvider.element) {
                "offline" -> {
                    JulietRuntimeCore.updateModelProvider(DeterministicMockProvider())
                    Toast.makeText(this, "Offline Deterministic Brain Activated", Toast.LENGTH_SHORT).show()
                }
                "gemini" -> {
                    if (geminiKeyToSave.isNotBlank()) {
                        JulietRuntimeCore.updateModelProvider(GeminiProvider(geminiKeyToSave, chosenGeminiModel.element))
                        Toast.makeText(this, "Google Gemini Activated (${chosenGeminiModel.element})", Toast.LENGTH_SHORT).show()
                    } else {
                        JulietRuntimeCore.updateModelProvider(DeterministicMockProvider())
                        Toast.makeText(this, "Empty Gemini key. Using Offline Brain.", Toast.LENGTH_SHORT).show()
                    }
                }
                "groq" -> {
                    if (groqKeyToSave.isNotBlank()) {
                        JulietRuntimeCore.updateModelProvider(GroqProvider(groqKeyToSave, chosenGroqModel.element))
                        Toast.makeText(this, "Groq LPU Activated (${chosenGroqModel.element})", Toast.LENGTH_SHORT).show()
                    } else {
                        JulietRuntimeCore.updateModelProvider(DeterministicMockProvider())
                        Toast.makeText(this, "Empty Groq key. Using Offline Brain.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Refreshed so the hub reflects the new settings as soon as the sheet closes.
            refreshSystemHubStatuses()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * With a callback, the negative button becomes "Preview Mode" and runs it. Without one, it is
     * a plain Cancel. Neither settings button runs the callback.
     */
    private fun showAccessibilityDisclosureDialog(onContinuePreview: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
            .setTitle("Accessibility Permission Required")
            .setMessage("JJ Juliet AI requires Accessibility Service access to operate as an autonomous phone agent.\n\n" +
                    "WHAT JULIET ACCESSES:\n" +
                    "• On-screen UI elements (buttons, text inputs, views) to understand active interfaces.\n" +
                    "• Window state changes to recognize when target applications open.\n\n" +
                    "WHAT JULIET DOES:\n" +
                    "• Executes real physical device actions (typing replies, searching contacts, selecting photos).\n" +
                    "• Verifies that actions succeed on screen.\n\n" +
                    "IMPORTANT FOR ANDROID 13+:\n" +
                    "If Android grays out the toggle ('Restricted Setting'):\n" +
                    "1. Tap 'App Info (Android 13+)' below.\n" +
                    "2. Tap the three dots (⋮) in the top-right corner.\n" +
                    "3. Tap 'Allow restricted settings' and verify your PIN.\n" +
                    "4. Return to Accessibility and turn on 'JJ Juliet AI'.")
            .setPositiveButton("Open Accessibility") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .setNeutralButton("App Info (Android 13+)") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // A "package:" URI with this app's package name opens its App Info page.
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }

        if (onContinuePreview != null) {
            builder.setNegativeButton("Preview Mode") { _, _ ->
                onContinuePreview()
            }
        } else {
            builder.setNegativeButton("Cancel", null)
        }
        builder.show()
    }

    /**
     * Only informs and links to Settings. Access is read back later by
     * isNotificationServiceEnabled on resume or on hub open.
     */
    private fun showNotificationListenerDisclosureDialog() {
        AlertDialog.Builder(this)
            .setTitle("Notification Access for Mode B")
            .setMessage("JJ Juliet AI requires Notification Access exclusively for Mode B (Autonomous Business Assistant).\n\n" +
                    "PURPOSE:\n" +
                    "• Detects incoming customer inquiries on designated messaging apps (WhatsApp, Telegram).\n" +
                    "• Matches inquiries against your product catalog to send authorized responses within your discount boundaries.\n\n" +
                    "PRIVACY SAFEGUARDS:\n" +
                    "• Personal non-business notifications are ignored.\n" +
                    "• Message content is treated strictly as untrusted data with prompt injection defense.")
            .setPositiveButton("I Agree & Open Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A live service instance in this process counts as enabled straight away. Otherwise the
     * system's enabled-services setting is checked.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        if (JulietAccessibilityService.instance != null) return true
        
        // Returns null when no accessibility service is enabled at all.
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        if (enabledServices != null) {
            // Both substrings must appear, case-insensitive, somewhere in the setting's text. They
            // do not have to be in the same entry.
            return enabledServices.contains(packageName, ignoreCase = true) &&
                   enabledServices.contains("JulietAccessibilityService", ignoreCase = true)
        }
        return false
    }

    /**
     * Reads the raw Secure setting key by name and checks by substring for this package.
     */
    private fun isNotificationServiceEnabled(): Boolean {
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            "enabled_notification_listeners"
        )
        // A null setting means no listeners are enabled, which counts as disabled.
        return enabledServices != null && enabledServices.contains(packageName)
    }

    /**
     * Starts the foreground service on every call. Any failure to start it is ignored, so onCreate
     * always continues.
     */
    private fun startAgentServiceIfNeeded() {
        try {
            val serviceIntent = Intent(this, JulietRuntimeService::class.java)
            // If the service is already running, Android delivers the intent to it again instead
            // of creating a second instance.
            startForegroundService(serviceIntent)
        } catch (e: Exception) {
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only on Android 13 (TIRAMISU) and up, so older
     * versions skip the request.
     */
    private fun checkNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Shows the system prompt only while the permission is not yet granted. 101 is the
                // request code passed with it.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    101
                )
            }
        }
    }

    /**
     * Cancels the timer, then releases the voice engine.
     */
    override fun onDestroy() {
        super.onDestroy()
        executionTimerJob?.cancel()
        // Guards the lateinit engine in case onCreate ended before assigning it. Otherwise
        // accessing it would throw.
        if (::voiceEngine.isInitialized) {
            voiceEngine.shutdown()
        }
    }

}
