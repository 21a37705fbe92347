// STAND-IN: not part of the app and not a test. The device stand-in: it runs JulietApp and
// MainActivity under Robolectric (the phone here) and lets a person at a terminal do what they would
// do on the phone, one command per line on standard input (see HELP below). It holds no job logic.
package ai.juliet.runtime.stubs

import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.service.JulietAccessibilityService
import ai.juliet.runtime.service.JulietNotificationListener
import ai.juliet.runtime.ui.MainActivity
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * Drives the app under Robolectric as a phone controlled from a terminal: console() opens
 * MainActivity, then reads one command per line from standard input and runs it through run().
 * After each command settle() advances the main looper and collect() turns what the app did
 * outside its views into event lines, which screen() prints and then clears. Activities and
 * started services live in this class's own stack and map, and the counters and seen-sets keep
 * each event from being reported twice. main() runs console() through JUnitCore and exits with 0
 * only when it passed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceConsole {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, Pair<ServiceController<out Service>, Int>>()
    private val events = mutableListOf<String>()
    private val appIds: Map<Int, String> by lazy {
        Class.forName("${app.packageName}.R\$id").fields.associate { it.getInt(null) to it.name }
    }
    private var recognizer: Pair<Activity, Intent>? = null
    private var toastsSeen = 0
    private var tts: TextToSpeech? = null
    private var spokenSeen = 0
    private val notificationsSeen = mutableSetOf<Notification>()
    private val permissionRequestsSeen = mutableSetOf<Any>()
    private var a11y: AccessibilityService? = null
    private var globalActionsSeen = 0
    private var listener: JulietNotificationListener? = null

    @Test
    fun console() {
        activities.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line == "quit") break
            try {
                run(line)
                settle()
            } catch (e: Throwable) {
                println("error: " + if (e is IllegalStateException || e is IllegalArgumentException) e.message else "${e.javaClass.simpleName}: ${e.message}")
            }
            System.out.flush()
        }
    }

    private fun run(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 3)
        val arg = parts.getOrNull(1)
        when (parts[0]) {
            "screen" -> screen()
            "tap" -> {
                val v = find(line.substringAfter(' ').trim())
                // A tap is performClick on the found view, with no touch events, so touch
                // listeners and pressed states that a finger on a phone would trigger do not run.
                if (!v.isEnabled) println("(${arg} is disabled: nothing happens)") else if (!v.performClick()) println("(nothing happens)")
            }
            "type" -> (find(arg!!) as EditText).apply { requestFocus(); setText(parts.getOrElse(2) { "" }); setSelection(text.length) }
            "ime" -> (find(arg!!) as TextView).onEditorAction(EditorInfo.IME_ACTION_GO)
            "pick" -> {
                val s = find(arg!!) as AdapterView<*>
                val n = parts[2].trim().toInt()
                require(n in 0 until s.count) { "position $n out of 0..${s.count - 1}" }
                s.setSelection(n)
            }
            "button" -> {
                val which = when (arg) {
                    "positive" -> Dialog.BUTTON_POSITIVE; "negative" -> Dialog.BUTTON_NEGATIVE; "neutral" -> Dialog.BUTTON_NEUTRAL
                    else -> error("button positive|negative|neutral")
                }
                val d = topDialog() ?: error("no dialog is showing")
                val b = when (d) {
                    is androidx.appcompat.app.AlertDialog -> d.getButton(which)
                    is android.app.AlertDialog -> d.getButton(which)
                    else -> null
                }
                if (b == null || !b.isShown) error("the dialog has no $arg button")
                b.performClick()
            }
            "voice", "voice-cancel" -> {
                val (activity, request) = recognizer ?: error("no speech recognizer is listening")
                recognizer = null
                if (parts[0] == "voice-cancel") shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
                else shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(line.substringAfter(' ').trim())))
            }
            "no-recognizer" -> {
                // Intents no installed activity handles (the recognizer, other apps) now fail as on a bare phone.
                shadowOf(app).checkActivities(true)
                println("speech recognizer uninstalled")
            }
            "notify" -> notify(line.substringAfter(' ').trim())
            "install" -> line.split(Regex("\\s+")).drop(1).forEach { pkg ->
                // Another app on the phone: a package with a launcher activity.
                val main = ComponentName(pkg, "$pkg.MainActivity")
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = pkg
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                })
                shadowOf(app.packageManager).addActivityIfNotPresent(main)
                shadowOf(app.packageManager).addIntentFilterForActivity(main,
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                println("installed $pkg")
            }
            "a11y" -> {
                require(arg == "on") { "a11y on" }
                enableSetting(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, JulietAccessibilityService::class.java)
                Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                val service = a11y ?: Robolectric.setupService(JulietAccessibilityService::class.java)
                // The system connects an enabled accessibility service by calling onServiceConnected.
                AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
                a11y = service
                returnFromSettings()
                println("accessibility service on")
            }
            "notif" -> {
                require(arg == "on") { "notif on" }
                enableSetting("enabled_notification_listeners", JulietNotificationListener::class.java)
                connectListener()
                returnFromSettings()
                println("notification access on")
            }
            "wait" -> {
                var left = arg!!.toLong()
                while (left > 0) {
                    val step = minOf(50L, left)
                    Thread.sleep(step)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                    collect()
                    left -= step
                }
            }
            "back" -> {
                val d = topDialog()
                val a = top()
                when {
                    d != null -> d.onBackPressed()
                    a is ComponentActivity -> a.onBackPressedDispatcher.onBackPressed()
                    else -> a.onBackPressed()
                }
            }
            "launch" -> {
                if (activities.isNotEmpty()) error("the app is already open")
                activities.add(Robolectric.buildActivity(MainActivity::class.java).setup())
            }
            "service-kill" -> {
                // What the system does to a started service under memory pressure: destroy it,
                // then start it again with no intent if onStartCommand asked to be sticky.
                val (name, entry) = services.entries.firstOrNull()?.toPair() ?: error("no service is running")
                entry.first.destroy()
                services.remove(name)
                println("service killed: $name")
                if (entry.second == Service.START_STICKY) {
                    val c = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), null).create()
                    services[name] = c to c.get().onStartCommand(null, Service.START_FLAG_RETRY, 1)
                    println("service restarted (sticky): $name")
                }
            }
            "shot" -> shot(File(arg ?: error("shot FILE.png")))
            "help" -> println(HELP)
            else -> error("unknown command (try help)")
        }
    }

    private fun top(): Activity = activities.lastOrNull()?.get() ?: error("the app is not open (use launch)")

    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun topRoot(): View = topDialog()?.window?.decorView ?: top().window.decorView

    /** Runs what is due on the main looper now (plus one frame) and lets background threads post back. */
    private fun settle() {
        repeat(3) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        collect()
    }

    private fun idName(id: Int): String? = if (id == View.NO_ID || id == 0) null else appIds[id]
        ?: runCatching { app.resources.getResourceEntryName(id) }.getOrNull()

    private fun views(root: View): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out.add(v)
            if (v is ViewGroup && v !is AdapterView<*>) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** A view of the top window by id name, or else the clickable view showing that text. */
    private fun find(name: String): View {
        val shown = views(topRoot())
        shown.firstOrNull { idName(it.id) == name }?.let { return it }
        val label = name.removeSurrounding("\"")
        var v: View? = shown.firstOrNull { it is TextView && it.text.toString().equals(label, ignoreCase = true) }
            ?: error("no visible view '$name' in the top window")
        while (v != null && !v.isClickable) v = v.parent as? View
        return v ?: error("'$name' is not tappable")
    }

    private fun screen() {
        val d = topDialog()
        if (activities.isEmpty() && d == null) println("(the app is closed)") else {
            println("== " + (d?.javaClass?.simpleName ?: top().javaClass.simpleName) + " ==")
            for (v in views(topRoot())) {
                val name = idName(v.id)
                val text = when (v) {
                    is EditText -> if (v.text.isNotEmpty()) v.text.toString() else "(empty${v.hint?.let { "; hint: $it" } ?: ""})"
                    is TextView -> v.text?.toString()
                    is Spinner -> "${v.selectedItem} (item ${v.selectedItemPosition} of 0..${v.count - 1})"
                    is ImageView -> v.contentDescription?.toString()
                    else -> v.contentDescription?.toString()
                }
                val own = appIds.containsKey(v.id)
                if (text.isNullOrBlank() && !(own && (v.isClickable || v !is ViewGroup))) continue
                val lines = (text ?: "").lines()
                val flags = if (!v.isEnabled) " (disabled)" else ""
                println("${name ?: "-"} [${v.javaClass.simpleName}]$flags ${lines.first()}".trimEnd())
                lines.drop(1).forEach { println("    $it") }
                if (v is Spinner) println("    items: " + (0 until v.count).joinToString(" | ") { "$it=${v.getItemAtPosition(it)}" })
            }
        }
        if (JulietRuntimeCore.isInitialized.value) {
            // What the phone itself shows: the other app in front (as Preview Mode's simulator or
            // the accessibility service observed it) and the agent's latest task.
            val phone = JulietRuntimeCore.getPhoneModel().currentState.value
            if (phone.rootNode != null) println("phone: ${phone.packageName} (${phone.windowTitle}) " + phone.allNodes.mapNotNull { it.text }.joinToString(" | "))
            JulietRuntimeCore.coordinator.currentTaskFlow.value?.let { println("agent task: ${it.goal} -> ${it.status}" + (it.failureReason?.let { r -> " ($r)" } ?: "")) }
        }
        events.forEach { println(it) }
        events.clear()
    }

    /** Gathers what the app did outside its views: toasts, speech, intents, notifications, permission requests. */
    private fun collect() {
        val toasts = shadowOf(app).shownToasts
        val textField = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
        toasts.drop(toastsSeen).forEach { events.add("toast: ${textField.get(shadowOf(it))}") }
        toastsSeen = toasts.size
        val t = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (t != null) {
            if (t !== tts) { tts = t; spokenSeen = 0 }
            val spoken = shadowOf(t).spokenTextList
            spoken.drop(spokenSeen).forEach { events.add("spoken: $it") }
            spokenSeen = spoken.size
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
            when {
                // The system permission dialog; collect() reports the request itself below.
                intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> {}
                intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH -> {
                    recognizer = top() to intent
                    events.add("intent: speech recognizer listening (answer with: voice TEXT | voice-cancel) $intent")
                }
                cls != null -> {
                    activities.lastOrNull()?.pause()?.stop()
                    activities.add(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity::class.java), intent).setup())
                    events.add("opened: ${cls.substringAfterLast('.')}")
                }
                else -> {
                    events.add("intent: $intent${intent.extras?.let { " extras=" + it.keySet().associateWith { k -> it.get(k) } } ?: ""}")
                    // Another app comes to the front: the system tells the accessibility service.
                    val shown = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
                    // Unlike a phone, the other app's window has no content here: the
                    // accessibility service gets only a window-state event that names the package
                    // and class.
                    if (shown != null) a11y?.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                        packageName = shown.packageName
                        className = shown.className
                    })
                }
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
            if (cls == null) { events.add("service intent: $intent"); continue }
            val c = services[cls]?.first ?: Robolectric.buildService(Class.forName(cls).asSubclass(Service::class.java), intent).create()
            services[cls] = c to c.get().onStartCommand(intent, 0, services.size + 1)
            events.add("service started: ${cls.substringAfterLast('.')}")
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            val cls = intent.component?.className ?: continue
            services.remove(cls)?.first?.destroy()?.also { events.add("service stopped: ${cls.substringAfterLast('.')}") }
        }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(nm).allNotifications) if (notificationsSeen.add(n)) {
            events.add("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                if (n.flags and Notification.FLAG_FOREGROUND_SERVICE != 0) " (foreground service)" else "")
        }
        for (c in activities) {
            // Permission requests are only listed here; no system dialog appears and none is
            // answered, so the activity never gets the permission result it would receive after a
            // person chose on a phone.
            val req = shadowOf(c.get()).lastRequestedPermission ?: continue
            if (permissionRequestsSeen.add(req)) events.add("permission requested: ${req.requestedPermissions.joinToString()}")
        }
        a11y?.let { s ->
            val done = shadowOf(s).globalActionsPerformed
            done.drop(globalActionsSeen).forEach { events.add("accessibility global action: $it") }
            globalActionsSeen = done.size
        }
        // A finished screen leaves the stack and the one below comes back.
        val last = activities.lastOrNull()
        if (last != null && last.get().isFinishing) {
            last.pause().stop().destroy()
            activities.removeAt(activities.size - 1)
            events.add("closed: ${last.get().javaClass.simpleName}")
            activities.lastOrNull()?.restart()?.resume() ?: events.add("the app is closed (launch opens it again)")
        }
    }

    private fun enableSetting(key: String, cls: Class<*>) {
        val flat = ComponentName(app, cls).flattenToString()
        val old = Settings.Secure.getString(app.contentResolver, key)
        if (old?.contains(flat) != true) Settings.Secure.putString(app.contentResolver, key, listOfNotNull(old?.ifBlank { null }, flat).joinToString(":"))
    }

    /** The person went to the system settings screen and comes back to the app. */
    private fun returnFromSettings() {
        activities.lastOrNull()?.pause()?.resume()
    }

    private fun connectListener(): JulietNotificationListener = listener
        ?: Robolectric.setupService(JulietNotificationListener::class.java).also { it.onListenerConnected(); listener = it }

    /** notify PKG SENDER TEXT... (SENDER may be "quoted words"). */
    private fun notify(rest: String) {
        val m = Regex("^(\\S+)\\s+(\"[^\"]*\"|\\S+)\\s+(.+)$").find(rest) ?: error("notify PKG SENDER TEXT...")
        val (pkg, sender, text) = m.destructured
        val n = Notification.Builder(app, "messages")
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(sender.removeSurrounding("\""))
            .setContentText(text)
            .build()
        @Suppress("DEPRECATION")
        val sbn = StatusBarNotification(pkg, pkg, (System.nanoTime() and 0xffff).toInt(), null, Process.myUid(), 0, 0, n,
            Process.myUserHandle(), System.currentTimeMillis())
        connectListener().onNotificationPosted(sbn)
        println("posted to the notification listener: $pkg ${sender.removeSurrounding("\"")}: $text")
    }

    private fun shot(file: File) {
        val base = top().window.decorView
        val w = base.width.takeIf { it > 0 } ?: 720
        val h = base.height.takeIf { it > 0 } ?: 1280
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        base.draw(canvas)
        topDialog()?.window?.decorView?.let { dv ->
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.save()
            canvas.translate(((w - dv.width) / 2).toFloat(), (if (dv.height >= h) 0 else h - dv.height - (h - dv.height) / 2).toFloat())
            dv.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path} (${w}x$h)")
    }

    companion object {
        const val HELP = """commands (one per line):
  screen                      visible texts of the top window + new toasts, speech, intents, notifications
  tap ID|TEXT                 tap a view by id name (or the clickable view showing TEXT)
  type ID TEXT                type TEXT into an EditText
  ime ID                      press the keyboard action (Go) of an EditText
  pick ID N                   choose spinner position N
  button positive|negative|neutral   press a button of the alert dialog on top
  voice TEXT | voice-cancel   answer or cancel the speech recognizer the app opened
  no-recognizer               uninstall the speech recognizer (and other handlers of foreign intents)
  notify PKG SENDER TEXT...   post a message notification to the app's notification listener
  install PKG...              install other apps (launchable) on the phone
  a11y on | notif on          turn the accessibility service / notification access on in settings
  wait MS                     let MS milliseconds pass (main looper and background work)
  back                        press back;  launch: open the app again after it closed
  service-kill                the system kills the running service (a sticky one restarts)
  shot FILE.png               save a screenshot
  quit"""

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DeviceConsole::class.java)
            result.failures.forEach { System.err.println("device stand-in failed: ${it.trace}") }
            System.out.flush()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
