/*
 * Reads the listDivider drawable from the theme once, at construction. onDraw paints that drawable
 * under each laid-out child, between the list's left and right padding.
 */
package com.zalveza.kommas.helper

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView

/**
 * Draws the theme's list divider below every row but the last.
 */
class DividerDecorationHelper(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Null when the theme defines no listDivider; onDraw then draws nothing.
     */
    private val divider = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        // With zero or one child this range is empty, so nothing is drawn.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val top = child.bottom
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
