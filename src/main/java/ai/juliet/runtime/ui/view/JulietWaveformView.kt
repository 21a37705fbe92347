package ai.juliet.runtime.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The execution screen's waveform: a few static bars.
 */
class JulietWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6366F1") }
    private val barHeights = floatArrayOf(0.4f, 0.7f, 1f, 0.7f, 0.4f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barWidth = width / (barHeights.size * 2f)
        barHeights.forEachIndexed { i, h ->
            val left = barWidth * (i * 2 + 0.5f)
            val barHeight = height * h
            canvas.drawRect(left, (height - barHeight) / 2f, left + barWidth, (height + barHeight) / 2f, paint)
        }
    }
}
