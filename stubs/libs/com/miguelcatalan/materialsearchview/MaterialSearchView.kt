// Stand-in for MaterialSearchView (not served): a search box, hidden until its menu item is clicked.
// Each text change goes to onQueryTextChange; the IME action goes to onQueryTextSubmit, and a
// listener answering false lets the box close. Voice search is not offered.
package com.miguelcatalan.materialsearchview

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

class MaterialSearchView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
    }

    private val searchText = EditText(context)
    private var queryListener: OnQueryTextListener? = null
    private var searchViewListener: SearchViewListener? = null

    init {
        searchText.setSingleLine()
        searchText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { queryListener?.onQueryTextChange(s.toString()) }
        })
        searchText.setOnEditorActionListener { _, _, _ ->
            if (queryListener?.onQueryTextSubmit(searchText.text.toString()) != true) closeSearch()
            true
        }
        addView(searchText)
        visibility = GONE
    }

    fun setMenuItem(menuItem: MenuItem) { menuItem.setOnMenuItemClickListener { showSearch(); true } }
    fun setVoiceSearch(voiceSearch: Boolean) {}
    fun setEllipsize(ellipsize: Boolean) { searchText.ellipsize = if (ellipsize) TextUtils.TruncateAt.END else null }
    fun setHint(hint: CharSequence) { searchText.hint = hint }
    fun setHintTextColor(color: Int) = searchText.setHintTextColor(color)
    fun setOnQueryTextListener(listener: OnQueryTextListener) { queryListener = listener }
    fun setOnSearchViewListener(listener: SearchViewListener) { searchViewListener = listener }

    private fun showSearch() {
        visibility = VISIBLE
        searchText.requestFocus()
        searchViewListener?.onSearchViewShown()
    }

    /** Closing empties the box, so the listener sees the query cleared. */
    private fun closeSearch() {
        searchText.setText("")
        visibility = GONE
        searchViewListener?.onSearchViewClosed()
    }
}
