/*
 * Draws the note editor as ruled paper. It fills a rounded background over the area being drawn,
 * then draws evenly spaced horizontal rules, then draws the text on top. The paints and padding
 * are built once at construction, and the Rect and RectF fields are reused on every draw, so
 * onDraw creates no objects. The rules start at the first text line's baseline and step down by
 * lineHeight, so they stay aligned with the text rows.
 */
package com.renneza.ilockersecurenotes.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.renneza.ilockersecurenotes.R

class PaperLineEditText : LineHeightEditText {
    private var baselinePadding: Float
    private val firstLineRect = Rect()
    private val linePaint: Paint
    private val backgroundPaint: Paint
    private val backgroundRect = Rect()
    private val backgroundRectF = RectF(backgroundRect)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    init {
        linePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.noteUnderLineColor)
            strokeWidth = context.resources.getDimension(R.dimen.note_editor_stroke_width)
        }

        backgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            context.theme.obtainStyledAttributes(
                intArrayOf(R.attr.item_background)
            ).also {
                // Falls back to transparent when the theme does not define item_background, and
                // recycle releases the TypedArray after its single read.
                color = it.getColor(0, Color.TRANSPARENT)
                it.recycle()
            }
        }


        baselinePadding = context.resources.getDimension(R.dimen.note_editor_baseline_padding)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.getClipBounds(backgroundRect)
        backgroundRectF.set(backgroundRect)
        // The clip bounds cover the region being drawn, so the background follows the visible part
        // as the text scrolls.
        canvas.drawRoundRect(backgroundRectF, 10f, 10f, backgroundPaint)

        // Rule enough lines to fill the view, or more if the text is longer
        var textLinesToDraw = height / lineHeight
        // For example, a height of 600 with a lineHeight of 50 gives 12 rules, and text with 15
        // lines raises this to 15 so every text line stays ruled.
        if (lineCount > textLinesToDraw) textLinesToDraw = lineCount

        // getLineBounds returns the first line's baseline and fills firstLineRect, whose left and
        // right edges bound every rule.
        var baseline = getLineBounds(0, firstLineRect)
        for (i in 0 until textLinesToDraw) {
            canvas.drawLine(
                firstLineRect.left.toFloat(),
                baseline + baselinePadding,
                firstLineRect.right.toFloat(),
                baseline + baselinePadding,
                linePaint
            )
            baseline += lineHeight
        }
        // The superclass draws the text last so that it sits above the background and the rules.
        super.onDraw(canvas)
    }
}
