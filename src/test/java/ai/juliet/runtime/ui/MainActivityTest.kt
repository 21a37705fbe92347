/*
 * Drives MainActivity through its flows under Robolectric: goals typed, defaulted, spoken or
 * picked from chips, stop and pause, the tool drawer, the system hub, and the brain dialog that
 * chooses and tests a model provider. Each test starts from TestRuntime.reset and a freshly set-up
 * activity, and reads results from the status line, step log, orb state, toasts, dialogs and
 * started intents. Goals run from the dock first show an accessibility disclosure whose negative
 * button picks preview mode, so they run on the simulator. Runs end off the test thread, so tests
 * poll with TestRuntime.runUntil.
 */
package ai.juliet.runtime.ui

import ai.juliet.runtime.R
import ai.juliet.runtime.TestRuntime
import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.action.JulietAction
import ai.juliet.runtime.service.JulietRuntimeService
import ai.juliet.runtime.ui.view.OrbState
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Started only by the tests that check provider calls.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        TestRuntime.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reading this start removes it from the queue, so later nextStartedActivity calls see
        // only what the test itself started.
        shadowOf(activity).nextStartedActivity // the notification permission request
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("juliet.gemini.base_url")
        System.clearProperty("juliet.groq.base_url")
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun status() = text(R.id.tv_exec_status)
    private fun log() = text(R.id.tv_exec_step_logs)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun prefs() = activity.getSharedPreferences("juliet_prefs", Context.MODE_PRIVATE)

    /**
     * Presses a button on the newest AlertDialog, then idles the main looper so the work its click
     * posted has run before the next assertion.
     */
    private fun pressDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types a goal, runs it from the dock and picks Preview Mode in the accessibility disclosure. */
    private fun runTypedGoal(goal: String) {
        view<EditText>(R.id.edit_goal_input).setText(goal)
        click(R.id.btn_dock_action)
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
    }

    /**
     * Waits for the final log line. The log is the failure message, so a stuck run shows how far
     * it got.
     */
    private fun awaitRunEnd() = assertTrue(log(), TestRuntime.runUntil { log().contains("Agent loop finished") })

    /**
     * runUntil with a condition that is never true simply waits out its timeout of 300 before the
     * sheet is returned.
     */
    private fun openBrainDialog(): BottomSheetDialog {
        click(R.id.btn_open_hub)
        click(R.id.card_hub_groq)
        return (ShadowDialog.getLatestDialog() as BottomSheetDialog).also { TestRuntime.runUntil(300) { false } }
    }

    @Test
    fun launchOpensAssistantScreenWithRuntimeServiceAndNotificationPermission() {
        // A fresh launch shows only the assistant screen, with the orb idle.
        assertEquals(View.VISIBLE, view<View>(R.id.layout_assistant).visibility)
        assertEquals(View.GONE, view<View>(R.id.layout_execution).visibility)
        assertEquals(View.GONE, view<View>(R.id.layout_hub).visibility)
        assertEquals(OrbState.IDLE, activity.orbView.orbState)
        assertTrue(JulietRuntimeCore.isInitialized.value)
        // The activity starts the runtime service, and creating the service from that same intent
        // confirms it goes to the foreground.
        val serviceIntent = shadowOf(activity.application).nextStartedService
        assertEquals(JulietRuntimeService::class.java.name, serviceIntent.component?.className)
        val service = Robolectric.buildService(JulietRuntimeService::class.java, serviceIntent).create().get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // POST_NOTIFICATIONS is requested at launch.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun typedGoalRunsInPreviewModeToFinalStatusWithStepTrace() {
        runTypedGoal("Open WhatsApp")
        assertEquals(View.VISIBLE, view<View>(R.id.layout_execution).visibility)
        assertEquals("Open WhatsApp", text(R.id.tv_exec_goal))
        awaitRunEnd()
        assertEquals("Completed Successfully ✓", status())
        // The trace shows the step number, the simulator backend and the observation made after
        // the step.
        assertTrue(log().contains("[Agent Trace #1]"))
        assertTrue(log().contains("⌖ Execution Backend: Deterministic Simulator"))
        assertTrue(log().contains("⊙ Observe: "))
        assertTrue(log().contains("Agent loop finished: SUCCESS"))
        // The orb goes back to idle when the run ends.
        assertEquals(OrbState.IDLE, activity.orbView.orbState)
    }

    @Test
    fun blankDockInputRunsDefaultGoalAndKeyboardActionRunsTypedGoal() {
        // With the input empty, the dock runs a default goal.
        click(R.id.btn_dock_action)
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Open WhatsApp and check messages", text(R.id.tv_exec_goal))
        awaitRunEnd()

        val input = view<EditText>(R.id.edit_goal_input)
        input.setText("go home")
        // The keyboard's go action runs the typed goal and empties the input.
        input.onEditorAction(EditorInfo.IME_ACTION_GO)
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("go home", text(R.id.tv_exec_goal))
        assertEquals("", input.text.toString())
        awaitRunEnd()
        assertEquals("Completed Successfully ✓", status())
    }

    @Test
    fun disclosureWithoutPreviewOpensAccessibilitySettingsAndDropsTheGoal() {
        view<EditText>(R.id.edit_goal_input).setText("Open WhatsApp")
        click(R.id.btn_dock_action)
        // The positive button opens accessibility settings and the goal never runs, so the
        // assistant screen stays.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_assistant).visibility)
    }

    @Test
    fun quickActionChipsRunTheirGoalsToSuccess() {
        val chips = listOf(
            R.id.chip_busy_whatsapp, R.id.chip_callback_whatsapp, R.id.chip_telegram_reached, R.id.chip_open_whatsapp,
            R.id.chip_send_photo, R.id.chip_summarize, R.id.chip_youtube, R.id.chip_chrome, R.id.chip_camera,
            R.id.chip_maps, R.id.chip_wifi, R.id.chip_instagram, R.id.chip_yt_music
        )
        // Each pass starts with the execution screen's back button, so every chip is clicked from
        // the assistant screen, and each run must end before the next one starts.
        for (chip in chips) {
            click(R.id.btn_exec_back)
            click(chip)
            pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
            awaitRunEnd()
            // The failure message names the chip and carries its log.
            assertEquals(activity.resources.getResourceEntryName(chip) + "\n" + log(), "Completed Successfully ✓", status())
        }
    }

    @Test
    fun shopkeeperChipsAnswerWithPriceAndEscalateLargeDiscount() {
        // This chip needs no disclosure. It posts an incoming shop inquiry, and the agent answers
        // it with the price.
        click(R.id.chip_shopkeeper)
        assertTrue(TestRuntime.runUntil { status() == "Completed Successfully ✓" })
        assertTrue(log().contains("[INCOMING EVENT] Message on com.whatsapp from Rahul"))
        val reply = JulietRuntimeCore.getPhoneModel().getRecentActions().filterIsInstance<JulietAction.TypeText>().first()
        assertTrue(reply.text, reply.text.startsWith("Hello Rahul! The Blue Shirt is available for ₹799."))

        // This chip brings a discount request of 1000, over the 500 limit, so the run stops for
        // approval and the orb shows that state.
        click(R.id.chip_safety_shield)
        assertTrue(TestRuntime.runUntil { log().contains("Discount ₹1000 exceeds policy threshold ₹500") })
        assertEquals(OrbState.NEEDS_APPROVAL, activity.orbView.orbState)
    }

    @Test
    fun voiceResultRunsGoalCancelResetsOrbAndMissingRecognizerToasts() {
        click(R.id.orb_view)
        assertEquals(OrbState.LISTENING, activity.orbView.orbState)
        // The orb starts speech recognition for a result, and cancelling returns the orb to idle.
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, cancelled.intent.action)
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertEquals(OrbState.IDLE, activity.orbView.orbState)

        // The attach button also starts recognition. A result fills the input and then leads to
        // the same disclosure as a typed goal.
        click(R.id.btn_dock_attach)
        val spoken = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("open camera"))
        shadowOf(activity).receiveResult(spoken.intent, Activity.RESULT_OK, result)
        assertEquals("open camera", text(R.id.edit_goal_input))
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("open camera", text(R.id.tv_exec_goal))
        awaitRunEnd()

        // With checkActivities on, Robolectric refuses intents that no installed activity handles,
        // so the recognizer cannot start and a toast explains why.
        shadowOf(activity.application).checkActivities(true)
        click(R.id.orb_view)
        assertEquals("Voice input not supported on this device", ShadowToast.getTextOfLatestToast())
        assertEquals(OrbState.IDLE, activity.orbView.orbState)
    }

    @Test
    fun muteToggleSilencesSpokenFeedback() {
        // Uses the TextToSpeech instance the activity created.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        click(R.id.btn_audio_toggle)
        assertEquals("Voice Feedback Muted", ShadowToast.getTextOfLatestToast())
        // Cleared so that only speech during the muted run could show up.
        tts.clearLastSpokenText()
        runTypedGoal("go home")
        awaitRunEnd()
        assertNull(tts.lastSpokenText)

        click(R.id.btn_audio_toggle)
        // Unmuting speaks a confirmation, and the wait gives that speech time to be requested.
        TestRuntime.runUntil(500) { false }
        assertEquals("Voice feedback active", tts.lastSpokenText)
        runTypedGoal("go back")
        awaitRunEnd()
        // Spoken completion resumes once unmuted.
        assertEquals("Task completed successfully", tts.lastSpokenText)
    }

    @Test
    fun emergencyStopAndPauseInterruptTheRun() {
        // Goals that open an app wait 800 ms (the app goes to the background) before planning.
        runTypedGoal("open youtube and search for lofi beats")
        // Stop is clicked during that wait. The status changes at once, and after the loop ends it
        // reads Stopped by User.
        click(R.id.btn_exec_stop)
        assertEquals("EMERGENCY STOPPED", status())
        awaitRunEnd()
        assertTrue(log().contains("[USER INTERRUPT] Emergency STOP triggered"))
        assertTrue(log().contains("Agent loop finished: INTERRUPTED"))
        assertEquals("Stopped by User", status())

        runTypedGoal("open maps and navigate to nearby coffee shop")
        // Pause reports in the status and puts the orb into the approval state, while the run ends
        // as interrupted.
        click(R.id.btn_exec_pause)
        assertEquals("Paused by user", status())
        assertEquals(OrbState.NEEDS_APPROVAL, activity.orbView.orbState)
        awaitRunEnd()
        assertTrue(log().contains("Agent loop finished: INTERRUPTED"))
        // A shopkeeper inquiry started after the pause runs.
        click(R.id.chip_shopkeeper)
        assertTrue(status(), TestRuntime.runUntil { status() == "Completed Successfully ✓" })
    }

    @Test
    fun toolDrawerPresetsAndCustomPromptRunTheirGoals() {
        // The plus button opens the tool drawer sheet.
        click(R.id.btn_dock_plus)
        var sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<EditText>(R.id.edit_preset_contact_name)!!.setText("Rahul")
        // The busy preset builds its goal from the contact field and closes the sheet. The goal
        // then goes through the disclosure like typed text.
        sheet.findViewById<View>(R.id.btn_sheet_send_busy)!!.performClick()
        assertFalse(sheet.isShowing)
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("on whatsapp send a message that i am busy to Rahul", text(R.id.tv_exec_goal))
        awaitRunEnd()
        assertEquals("Completed Successfully ✓", status())

        click(R.id.btn_exec_back)
        click(R.id.btn_dock_plus)
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<EditText>(R.id.edit_sheet_prompt)!!.setText("open calculator")
        // The custom prompt runs as if it had been typed.
        sheet.findViewById<View>(R.id.btn_sheet_execute)!!.performClick()
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("open calculator", text(R.id.tv_exec_goal))
        awaitRunEnd()

        click(R.id.btn_dock_plus)
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // This preset reaches the discount policy without the disclosure, and the log shows the
        // amount exceeding the threshold.
        sheet.findViewById<View>(R.id.preset_injection)!!.performClick()
        assertTrue(TestRuntime.runUntil { log().contains("exceeds policy threshold") })

        click(R.id.btn_dock_plus)
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The close button only dismisses the sheet.
        sheet.findViewById<View>(R.id.btn_sheet_close)!!.performClick()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun systemHubShowsStatusesAndItsCardsOpenDisclosuresBrainSafetyAndLegal() {
        click(R.id.btn_open_hub)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_hub).visibility)
        // Before any service is enabled, both permission rows ask to be enabled, the safety row
        // shows the 500 limit, and the diagnostics report the simulated fallback.
        assertEquals("Tap to Enable ↗", text(R.id.tv_hub_a11y_status))
        assertEquals("Tap to Enable ↗", text(R.id.tv_hub_notif_status))
        assertEquals("Max Auto: ₹500", text(R.id.tv_hub_safety_status))
        assertTrue(text(R.id.tv_hub_diagnostics).contains("Hands & Eyes Bridge: Simulated Preview Fallback"))

        click(R.id.card_hub_a11y)
        // Each permission card shows a disclosure first, and its positive button opens the
        // matching settings screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click(R.id.card_hub_notif)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click(R.id.card_hub_groq)
        assertTrue((ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<Spinner>(R.id.spinner_dialog_provider) != null)
        click(R.id.card_hub_safety)
        assertEquals("Policy Boundary: Max Auto Discount ₹500 • Banking Apps Locked", ShadowToast.getTextOfLatestToast())
        click(R.id.btn_hub_legal)
        assertEquals(LegalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Marking both services enabled in secure settings, then closing and reopening the hub,
        // shows that the rows are read again on each open.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "ai.juliet.runtime/ai.juliet.runtime.service.JulietAccessibilityService")
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            "ai.juliet.runtime/ai.juliet.runtime.service.JulietNotificationListener")
        click(R.id.btn_hub_close)
        click(R.id.btn_open_hub)
        assertEquals("Active ✓", text(R.id.tv_hub_a11y_status))
        assertEquals("Listening ✓", text(R.id.tv_hub_notif_status))
        assertTrue(text(R.id.tv_hub_diagnostics).contains("Connected (Real device actions active)"))
        click(R.id.btn_hub_close)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_assistant).visibility)
    }

    @Test
    fun hubBrainStatusFollowsSavedProviderAndItsKey() {
        // Each row holds the saved provider, the Gemini key, the Groq key and the expected brain
        // status. When the saved provider's key is empty, the status names whichever key is
        // present: groq with only a Gemini key shows Gemini Active, offline with a Groq key shows
        // Groq Active, and no keys at all asks to configure.
        val cases = listOf(
            listOf("gemini", "g-key", "", "Gemini (1.5-flash)"),
            listOf("groq", "", "q-key", "Groq (LPU 42ms)"),
            listOf("groq", "g-key", "", "Gemini Active"),
            listOf("offline", "", "q-key", "Groq Active"),
            listOf("gemini", "", "", "Configure Brain ↗")
        )
        for ((provider, geminiKey, groqKey, expected) in cases) {
            prefs().edit().putString("ai_provider", provider).putString("gemini_api_key", geminiKey)
                .putString("groq_api_key", groqKey).commit()
            click(R.id.btn_open_hub)
            // The provider is the failure message, so a failing row is named.
            assertEquals(provider, expected, text(R.id.tv_hub_groq_status))
        }
    }

    @Test
    fun brainDialogPreselectsSavedChoicesAndSwitchesSections() {
        prefs().edit().putString("ai_provider", "groq").putString("gemini_model", "gemini-1.5-pro")
            .putString("groq_model", "llama-3.3-70b-versatile").commit()
        val dialog = openBrainDialog()
        val provider = dialog.findViewById<Spinner>(R.id.spinner_dialog_provider)!!
        // Provider position 1 is groq, and the later selections show 0 is gemini and 2 is offline.
        // The Gemini model at 2 and the Groq model at 1 are the saved ones.
        assertEquals(1, provider.selectedItemPosition)
        assertEquals(2, dialog.findViewById<Spinner>(R.id.spinner_dialog_gemini_model)!!.selectedItemPosition)
        assertEquals(1, dialog.findViewById<Spinner>(R.id.spinner_dialog_model)!!.selectedItemPosition)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layout_groq_config)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layout_gemini_config)!!.visibility)

        val tvStatus = dialog.findViewById<TextView>(R.id.tv_dialog_groq_status)!!
        val test = dialog.findViewById<View>(R.id.btn_dialog_test_key)!!
        // With an empty key field, the test button asks for the key of the provider shown.
        test.performClick()
        assertEquals("Please enter your Groq API key", tvStatus.text.toString())
        provider.setSelection(0)
        TestRuntime.runUntil(300) { false }
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layout_gemini_config)!!.visibility)
        test.performClick()
        assertEquals("Please enter your Gemini API key", tvStatus.text.toString())
        provider.setSelection(2)
        TestRuntime.runUntil(300) { false }
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layout_offline_config)!!.visibility)
        // The offline provider needs no key and reports itself ready.
        test.performClick()
        assertEquals("✓ Offline Local Brain is 100% active and ready", tvStatus.text.toString())

        // The get-key button opens the Groq console's key page.
        dialog.findViewById<View>(R.id.btn_get_groq_key)!!.performClick()
        assertEquals("https://console.groq.com/keys", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun brainDialogKeyTestsReportModelsRejectionsAndNetworkErrors() {
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty("juliet.groq.base_url", base)
        System.setProperty("juliet.gemini.base_url", base)
        val dialog = openBrainDialog()
        val provider = dialog.findViewById<Spinner>(R.id.spinner_dialog_provider)!!
        val tvStatus = dialog.findViewById<TextView>(R.id.tv_dialog_groq_status)!!
        val test = dialog.findViewById<View>(R.id.btn_dialog_test_key)!!
        // Clicks test and waits for the result line, which starts with ✓ or ✗.
        fun statusAfterTest(): String {
            test.performClick()
            TestRuntime.runUntil { tvStatus.text.startsWith("✓") || tvStatus.text.startsWith("✗") }
            return tvStatus.text.toString()
        }

        provider.setSelection(1)
        TestRuntime.runUntil(300) { false }
        dialog.findViewById<EditText>(R.id.edit_dialog_groq_key)!!.setText("good-key")
        // A list of two models gives a verified status that counts them.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"llama-3.1-8b-instant"},{"id":"llama-3.3-70b-versatile"}]}"""))
        assertTrue(statusAfterTest().startsWith("✓ Key Verified! Found 2 models."))
        val rejected = """{"error":{"message":"Invalid API Key"}}"""
        // Three 401 responses are queued for the rejected-key check. The reported message comes
        // from the server's error body.
        server.enqueue(MockResponse().setResponseCode(401).setBody(rejected))
        server.enqueue(MockResponse().setResponseCode(401).setBody(rejected))
        server.enqueue(MockResponse().setResponseCode(401).setBody(rejected))
        assertEquals("✗ Groq verification failed: Invalid API Key", statusAfterTest())

        provider.setSelection(0)
        TestRuntime.runUntil(300) { false }
        dialog.findViewById<EditText>(R.id.edit_dialog_gemini_key)!!.setText("g-key")
        // An empty candidates list still counts as verified for Gemini, while a 400 with an error
        // message is reported as failed.
        server.enqueue(MockResponse().setBody("""{"candidates":[]}"""))
        assertEquals("✓ Verified! Gemini verified! Model: gemini-1.5-flash", statusAfterTest())
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":{"message":"API key not valid"}}"""))
        assertEquals("✗ Failed: Gemini verification failed: API key not valid", statusAfterTest())
        // With the server down the check reports a network error.
        server.shutdown()
        assertTrue(statusAfterTest().startsWith("✗ Failed: Network error validating Gemini key"))
    }

    @Test
    fun brainDialogSaveStoresChoiceSwitchesLiveProviderAndRestartKeepsIt() {
        val dialog = openBrainDialog()
        dialog.findViewById<Spinner>(R.id.spinner_dialog_provider)!!.setSelection(1)
        dialog.findViewById<Spinner>(R.id.spinner_dialog_model)!!.setSelection(1)
        TestRuntime.runUntil(300) { false }
        dialog.findViewById<EditText>(R.id.edit_dialog_groq_key)!!.setText("q-key")
        // Saving stores the provider and model in juliet_prefs, closes the dialog, refreshes the
        // hub row and replaces the coordinator's provider.
        dialog.findViewById<View>(R.id.btn_dialog_save_key)!!.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("groq", prefs().getString("ai_provider", null))
        assertEquals("llama-3.3-70b-versatile", prefs().getString("groq_model", null))
        assertEquals("Groq LPU Activated (llama-3.3-70b-versatile)", ShadowToast.getTextOfLatestToast())
        assertEquals("Groq (LPU 42ms)", text(R.id.tv_hub_groq_status))
        assertEquals("Groq LPU (llama-3.3-70b-versatile)", JulietRuntimeCore.coordinator.modelProvider.name)

        // After a reset, a new activity rebuilds the provider from the saved preferences.
        TestRuntime.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Groq LPU (llama-3.3-70b-versatile)", JulietRuntimeCore.coordinator.modelProvider.name)
    }

    @Test
    fun groqKeyCheckHelperAndErrorUpdaterDoTheirWorkWhenCalled() {
        server.start()
        System.setProperty("juliet.groq.base_url", server.url("/").toString().trimEnd('/'))
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"llama-3.3-70b-versatile"}]}"""))
        val tvStatus = TextView(activity)
        val spinner = Spinner(activity).apply {
            adapter = android.widget.ArrayAdapter(activity, android.R.layout.simple_spinner_item, arrayOf("8b", "70b"))
        }
        // verifyGroqKey takes the chosen model through a Ref.ObjectRef holder, seeded here with
        // the 8b id.
        val chosen = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "llama-3.1-8b-instant" }
        // Runs in the activity's scope because the check suspends.
        activity.lifecycleScope.launch { activity.verifyGroqKey("q-key", chosen, tvStatus, spinner) }
        TestRuntime.runUntil { tvStatus.text.isNotEmpty() }
        assertEquals("✓ Verified! Active: llama-3.3-70b-versatile (42ms LPU)", tvStatus.text.toString())
        // The server lists only the 70b model, so the check reports it as active and moves the
        // spinner to its position, 1.
        assertEquals(1, spinner.selectedItemPosition)

        // The updater writes the exception message into the status line and the log.
        GoalExecutionErrorUpdater(activity, IllegalStateException("planner crashed")).update()
        assertEquals("Error: planner crashed", status())
        assertTrue(log().contains("Execution exception: planner crashed"))
    }

    @Test
    fun legalScreenShowsDisclosuresAndCloses() {
        val legal = Robolectric.buildActivity(LegalActivity::class.java).setup().get()
        // The legal screen's content is a ScrollView holding one column of TextViews.
        val column = (legal.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout
        val texts = (0 until column.childCount).map { (column.getChildAt(it) as TextView).text.toString() }
        assertTrue(texts.contains("Legal, Privacy & Compliance"))
        assertTrue(texts.contains("2. Notification Access Disclosure"))
        // Clicking the column's last child closes the screen.
        column.getChildAt(column.childCount - 1).performClick()
        assertTrue(legal.isFinishing)
    }
}
