package ai.juliet.runtime.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The assistant orb: one filled circle whose colour shows the current [OrbState].
 */
class JulietOrbView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var orbState = OrbState.IDLE
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
    }

    fun setOrbState(state: OrbState) {
        orbState = state
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = when (orbState) {
            OrbState.IDLE -> Color.parseColor("#6366F1")
            OrbState.LISTENING -> Color.parseColor("#10B981")
            OrbState.EXECUTING -> Color.parseColor("#3B82F6")
            OrbState.NEEDS_APPROVAL -> Color.parseColor("#F59E0B")
        }
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
