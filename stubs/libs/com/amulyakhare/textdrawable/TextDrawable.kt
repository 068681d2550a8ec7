// Stand-in for TextDrawable (not served): a filled circle with a text centred on it.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/**
 * Draws a filled oval in the given colour, with the text centred on it.
 */
class TextDrawable private constructor(private val text: String, color: Int, private val textPaint: Paint)
    : ShapeDrawable(OvalShape()) {

    init { paint.color = color }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint)
    }

    /** Both the shape builder and the config builder of the library. */
    class Builder internal constructor() {
        /**
         * Without fontSize, the text keeps Paint's default size, unlike the library, which sizes
         * it to half the smaller bound.
         */
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
        private var upperCase = false

        fun beginConfig() = this
        fun textColor(color: Int) = apply { textPaint.color = color }
        fun bold() = apply { textPaint.isFakeBoldText = true }
        fun toUpperCase() = apply { upperCase = true }
        fun fontSize(size: Int) = apply { textPaint.textSize = size.toFloat() }
        fun useFont(font: Typeface) = apply { textPaint.typeface = font }
        fun endConfig() = this

        fun buildRound(text: String?, color: Int) =
                TextDrawable(text.orEmpty().let { if (upperCase) it.uppercase() else it }, color, Paint(textPaint))
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
