/*
 * Collects member search criteria and opens SearchResultActivity with them: a free-text name, plus
 * location and profession tag lists built by picking entries from two dropdowns filled from local
 * database tables. onCreate sets the layout, reads the token and IMEI extras, wires the search
 * button, then fills both autocomplete fields. Each dropdown pick is added to its list and its tag
 * cloud only if the list does not already hold it, and deleting a tag removes it from the list.
 * onResume, which also runs right after onCreate, clears the name field, both lists and both
 * clouds, so every return to this screen starts with empty criteria.
 */
package com.zalveza.kommas.activity.dashboard.search

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText

import com.ns.developer.tagview.entity.Tag
import com.ns.developer.tagview.widget.TagCloudLinkView
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.extension.getColumns

import org.jetbrains.anko.toast

class SearchActivity : AppCompatActivity() {

    private val TAG = SearchActivity::class.java.simpleName

    /**
     * Profession strings in the order they were picked, without duplicates (the item click handler
     * enforces this); sent to the results screen as a string array list extra.
     */
    private var memberProfessionListTag: ArrayList<String> = arrayListOf()
    /**
     * Location counterpart of the profession list, kept the same way.
     */
    private var memberLocationListTag: ArrayList<String> = arrayListOf()

    /**
     * Stays null when the launching intent carries no such extra, since getStringExtra returns
     * null for a missing key.
     */
    private var xtoken: String? = null
    private var ximei: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extras are read once here, so later intents delivered to this instance do not change
        // them.
        val i = intent
        xtoken = i.getStringExtra("xtoken")
        ximei = i.getStringExtra("ximei")

        // The search button is the only path into searchMember.
        findViewById<Button>(R.id.search_btn_cari).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                searchMember()
            }
        })

        // Both dropdowns are filled synchronously from the database during onCreate, before the
        // first frame is drawn.
        initLocationAutoComplete()
        initProfessionAutoComplete()
    }

    fun searchWoro() {
        toast("woro")
    }

    /**
     * Logs the current tags, then starts the results screen with the typed name, both tag lists
     * and isWoro set to false.
     */
    fun searchMember() {
        // validasi
        var cancel = false
        val errorMessage = "Error"

        if (cancel) {
            toast(errorMessage)
        } else {
            // When the list is empty, 0..-1 is an empty range, so nothing is logged and no index
            // is read.
            for (i in 0..memberLocationListTag.size - 1) {
                Log.d(TAG, "locationTagsList " + (i).toString() + " : " + memberLocationListTag[i])
            }

            for (i in 0..memberProfessionListTag.size - 1) {
                Log.d(TAG, "professionTagsList " + (i).toString() + " : " + memberProfessionListTag[i])
            }

            val i = Intent(this, SearchResultActivity::class.java)
            // The name may be an empty string if nothing was typed; it is not trimmed.
            i.putExtra("memberName", findViewById<EditText>(R.id.search_member_name).text.toString())
            i.putStringArrayListExtra("memberLocationListTag", memberLocationListTag)
            i.putStringArrayListExtra("memberProfessionListTag", memberProfessionListTag)
            i.putExtra("isWoro", false)
            startActivity(i)
        }
    }

    fun initLocationAutoComplete() {
        var cursor: Cursor? = null
        val locationName: ArrayList<String> = arrayListOf()

        // The fifth query argument is groupBy, so rows sharing a CITY collapse into one dropdown
        // entry. For example, three rows with city "Bandung" yield a single "Bandung". No order is
        // given, so entries appear in whatever order SQLite returns them. If readableDatabase is
        // null, the safe call leaves cursor null.
        cursor = KommasDatabaseModule.readableDatabase?.query(LocationTable.TABLE_NAME,
                LocationTable.TABLE_NAME.getColumns(), null, null,
                LocationTable.CITY, null, null, null)

        // moveToFirst is false for an empty result, so an empty table or a null cursor both take
        // the else branch and leave the adapter empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Log.d(TAG, "locationName : " + cursor.getString(cursor.getColumnIndex(LocationTable.CITY)))
                locationName.add(cursor.getString(cursor.getColumnIndex(LocationTable.CITY)))
            } while (cursor.moveToNext())

            cursor.close()
        } else {
            Log.d(TAG, "locationName null")
            cursor?.close()
        }

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, locationName)
        // The widget treats thresholds below 1 as 1, so typing one character filters the list; the
        // click listener below opens the full list without any typing.
        findViewById<AutoCompleteTextView>(R.id.search_member_location).setThreshold(0)
        findViewById<AutoCompleteTextView>(R.id.search_member_location).setAdapter(adapter)
        findViewById<AutoCompleteTextView>(R.id.search_member_location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<AutoCompleteTextView>(R.id.search_member_location).showDropDown()
            }
        })

        // At this point the widget has already put the chosen entry's text into the field, so the
        // handler reads it back from there and then clears the field for the next pick.
        findViewById<AutoCompleteTextView>(R.id.search_member_location).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = findViewById<AutoCompleteTextView>(R.id.search_member_location).text.toString()
                findViewById<AutoCompleteTextView>(R.id.search_member_location).setText("")

                // When the list is empty no duplicate is possible, so the item is added directly.
                // The else branch gives the same result after its check.
                if (memberLocationListTag.isEmpty()) {
                    memberLocationListTag.add(item)
                    // Every tag is created with the same id 1; the delete listener matches tags by
                    // text, not by id.
                    findViewById<TagCloudLinkView>(R.id.search_tag_member_location).add(Tag(1, item))
                    findViewById<TagCloudLinkView>(R.id.search_tag_member_location).drawTags()
                } else {
                    var ishasValue: Boolean = false
                    for (i in 0..(memberLocationListTag.size - 1)) {
                        Log.d(TAG, "item : " + item)
                        Log.d(TAG, "memberLocationListTag[i] : " + memberLocationListTag[i])
                        // The comparison is exact and case-sensitive, and the loop keeps scanning
                        // after a match, so the result is true if any entry equals the item.
                        if (item.equals(memberLocationListTag[i])) ishasValue = true
                    }

                    if (!ishasValue) {
                        memberLocationListTag.add(item)
                        findViewById<TagCloudLinkView>(R.id.search_tag_member_location).add(Tag(1, item))
                        findViewById<TagCloudLinkView>(R.id.search_tag_member_location).drawTags()
                    }
                }
            }
        }

        findViewById<TagCloudLinkView>(R.id.search_tag_member_location).onTagDeleteListener = object : TagCloudLinkView.OnTagDeleteListener {
            override fun onTagDeleted(tag: Tag, position: Int) {
                // remove drops the first equal string; because the list holds no duplicates, this
                // removes exactly the deleted tag's entry.
                memberLocationListTag.remove(tag.text)
            }
        }
    }

    /**
     * Mirrors the location setup for the profession field. Rows are grouped by OPTION, so each
     * profession appears once in the dropdown.
     */
    fun initProfessionAutoComplete() {
        var cursor: Cursor? = null
        val professionName: ArrayList<String> = arrayListOf()

        // Null-safe for the same reason as the location query: a null database yields a null
        // cursor and an empty dropdown.
        cursor = KommasDatabaseModule.readableDatabase?.query(ProfessionTable.TABLE_NAME,
                ProfessionTable.TABLE_NAME.getColumns(), null, null,
                ProfessionTable.OPTION, null, null, null)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Log.d(TAG, "professionName : " + cursor.getString(cursor.getColumnIndex(ProfessionTable.OPTION)))
                professionName.add(cursor.getString(cursor.getColumnIndex(ProfessionTable.OPTION)))
            } while (cursor.moveToNext())

            cursor.close()
        } else {
            Log.d(TAG, "professionName null")
            cursor?.close()
        }

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, professionName)
        findViewById<AutoCompleteTextView>(R.id.search_member_profession).setThreshold(0)
        findViewById<AutoCompleteTextView>(R.id.search_member_profession).setAdapter(adapter)
        findViewById<AutoCompleteTextView>(R.id.search_member_profession).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<AutoCompleteTextView>(R.id.search_member_profession).showDropDown()
            }
        })

        // Same add-once logic as the location handler, applied to the profession list and its tag
        // cloud.
        findViewById<AutoCompleteTextView>(R.id.search_member_profession).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = findViewById<AutoCompleteTextView>(R.id.search_member_profession).text.toString()
                findViewById<AutoCompleteTextView>(R.id.search_member_profession).setText("")

                if (memberProfessionListTag.isEmpty()) {
                    memberProfessionListTag.add(item)
                    findViewById<TagCloudLinkView>(R.id.search_tag_member_profession).add(Tag(1, item))
                    findViewById<TagCloudLinkView>(R.id.search_tag_member_profession).drawTags()
                } else {
                    var ishasValue: Boolean = false
                    for (i in 0..(memberProfessionListTag.size - 1)) {
                        Log.d(TAG, "item : " + item)
                        Log.d(TAG, "memberProfessionListTag[i] : " + memberProfessionListTag[i])
                        if (item.equals(memberProfessionListTag[i])) ishasValue = true
                    }

                    if (!ishasValue) {
                        memberProfessionListTag.add(item)
                        findViewById<TagCloudLinkView>(R.id.search_tag_member_profession).add(Tag(1, item))
                        findViewById<TagCloudLinkView>(R.id.search_tag_member_profession).drawTags()
                    }
                }
            }
        }

        findViewById<TagCloudLinkView>(R.id.search_tag_member_profession).onTagDeleteListener = object : TagCloudLinkView.OnTagDeleteListener {
            override fun onTagDeleted(tag: Tag, position: Int) {
                memberProfessionListTag.remove(tag.text)
            }
        }
    }

    /**
     * Runs on first display and again on return from SearchResultActivity, so each new search
     * starts from blank criteria.
     */
    override fun onResume() {
        super.onResume()

        findViewById<EditText>(R.id.search_member_name).setText("")
        memberLocationListTag.clear()
        memberProfessionListTag.clear()
        // Removes the clouds' child views so the shown tags match the emptied lists.
        findViewById<TagCloudLinkView>(R.id.search_tag_member_location).removeAllViews()
        findViewById<TagCloudLinkView>(R.id.search_tag_member_profession).removeAllViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow, enabled in onCreate, closes this screen instead of
            // navigating to a parent.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
