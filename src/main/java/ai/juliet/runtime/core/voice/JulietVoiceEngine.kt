package ai.juliet.runtime.core.voice

import android.speech.tts.TextToSpeech
import android.content.Context

/**
 * Spoken feedback on Android's TextToSpeech. Text the engine refuses before it is ready is kept
 * (the last one only) and spoken once it is.
 */
class JulietVoiceEngine(context: Context) : TextToSpeech.OnInitListener {

    private var isMuted = false
    private var pendingText: String? = null
    private val tts = TextToSpeech(context, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val text = pendingText
            pendingText = null
            text?.let { speak(it) }
        }
    }

    fun speak(text: String) {
        if (isMuted) return
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "juliet_utterance") != TextToSpeech.SUCCESS) {
            pendingText = text
        }
    }

    fun stop() {
        pendingText = null
        tts.stop()
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    fun shutdown() {
        tts.shutdown()
    }
}
