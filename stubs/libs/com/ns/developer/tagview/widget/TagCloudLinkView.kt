// Stand-in for TagCloudLinkView (not served): a row of tags, each a TextView "text ×" that deletes
// its tag when clicked. The view keeps its own tag list; removeAllViews() clears it with the views,
// as the search screen relies on to start blank.
package com.ns.developer.tagview.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ns.developer.tagview.entity.Tag

class TagCloudLinkView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0)
    : RelativeLayout(context, attrs, defStyle) {

    interface OnTagDeleteListener {
        fun onTagDeleted(tag: Tag, position: Int)
    }

    var onTagDeleteListener: OnTagDeleteListener? = null
    private val tags = mutableListOf<Tag>()

    fun add(tag: Tag) { tags += tag }

    override fun removeAllViews() {
        tags.clear()
        super.removeAllViews()
    }

    fun drawTags() {
        super.removeAllViews()
        val row = LinearLayout(context)
        tags.forEachIndexed { position, tag ->
            row.addView(TextView(context).apply {
                text = "${tag.text}  ×"
                setPadding(16, 8, 16, 8)
                setOnClickListener {
                    tags.removeAt(position)
                    drawTags()
                    onTagDeleteListener?.onTagDeleted(tag, position)
                }
            })
        }
        addView(HorizontalScrollView(context).apply { addView(row) })
    }
}
