/*
 * Shows a searchable single-column list of professions, profession options, provinces or cities,
 * read from the local database, and returns the tapped entry to the calling activity. onCreate
 * reads the "id" extra to pick one of the four loaders, each of which fills both datas and
 * tmpDatas with maps holding "id" and "name". The search listener rebuilds datas from tmpDatas on
 * each keystroke, so tmpDatas must stay the full, unfiltered set. A tap in the adapter packs a tag
 * for the list type plus the row's id and name into the result intent and finishes.
 */
package com.zalveza.kommas.activity.dropdownvalue

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.zalveza.kommas.R
import com.zalveza.kommas.adapter.DataAdapter
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.extension.getColumns
import com.zalveza.kommas.helper.DataBuilderHelper
import com.zalveza.kommas.helper.DividerDecorationHelper

import org.jetbrains.anko.toast

class DropdownActivity: AppCompatActivity() {

    private val TAG = DropdownActivity::class.java.simpleName
    private var recyclerView: RecyclerView? = null
    /**
     * Rows currently shown; the adapter is built on this list, and searching clears and refills it
     * in place.
     */
    private var datas = mutableListOf<DataBuilderHelper>()
    /**
     * Full copy of the loaded rows, only changed by the loaders; filtering always starts from it
     * so deleting search text brings rows back.
     */
    private var tmpDatas = mutableListOf<DataBuilderHelper>()
    /**
     * List type from the "id" extra; read again in the click handler to choose the "result" tag.
     */
    var listType: String? = null
    /**
     * Filter value from the "data" extra, only used for "option" (a profession) and "city" (a
     * province).
     */
    private var data: String? = null
    /**
     * Stays null until the end of onCreate, so the notify calls made by the loaders during
     * onCreate do nothing.
     */
    private var adapter: Adapter? = null

    /************************************
     * Search View
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        // Binding the toolbar search action to the MaterialSearchView lets tapping the icon open
        // the search bar; returning true shows the menu.
        val item = menu.findItem(R.id.action_search)
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setMenuItem(item)

        return true
    }
    /**********************************/

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item is reported as handled; only the toolbar up arrow does anything, acting like
        // the back button.
        when(item.itemId){android.R.id.home -> onBackPressed()}
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dropdown)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Search"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        /************************************
         * Search
         */
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setVoiceSearch(false)
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setEllipsize(true)
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setHint("Search ...")
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setHintTextColor(resources.getColor(R.color.colorAccent))
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Rebuilds the visible list from scratch, so the result depends only on the
                // current text, not on earlier filters.
                datas.clear()
                // Case-insensitive substring match on "name": "RA" keeps "Bara" and drops "Bat";
                // empty text matches every row, restoring the full list.
                for (i in 0..tmpDatas.size-1) {
                    val data = tmpDatas[i]["name"].toString()
                    if (data.toLowerCase().contains(newText.toLowerCase())) {
                        // Adds a new map holding only "id" and "name" copied as strings, so each
                        // visible row has the two keys the adapter reads.
                        datas.add(DataBuilderHelper(mutableMapOf(Pair("id", tmpDatas[i]["id"].toString()), Pair("name", tmpDatas[i]["name"].toString())),null))
                    }
                }
                // Redraws the list after datas has been changed in place.
                adapter?.notifyDataSetChanged()
                return false
            }
        })
        (findViewById(R.id.search_view) as MaterialSearchView?)?.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener{
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
        /*******************************************************/

        recyclerView  = findViewById(R.id.location_recyclerView) as RecyclerView

        /**
         * Get String Extra
         */
        val thisIntent = intent
        // A missing or unknown value matches no branch below, so nothing loads and the list stays
        // empty.
        listType = thisIntent.getStringExtra("id")

        /**
         * Get DataBase
         */
        when (listType) {
            "profession" -> getProfession()
            "option"     ->
                {
                    // Option lookup needs the chosen profession; without it only a toast is shown
                    // and the list stays empty.
                    data = thisIntent.getStringExtra("data")
                    if (data != null) {
                        getOption(data!!)
                    } else {
                        toast("Profesi belum dipilih!")
                    }
                }
            "province"   -> getProvince()
            "city"        ->
                {
                    // City lookup needs the chosen province; without it only a toast is shown and
                    // the list stays empty.
                    data = thisIntent.getStringExtra("data")
                    if (data != null) {
                        getCity(data!!)
                    } else {
                        toast("Provinsi belum dipilih!")
                    }
                }
        }
        // Created after loading, so it starts with the rows already in datas.
        adapter = Adapter(datas)
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(DividerDecorationHelper(this))
        recyclerView?.layoutManager = GridLayoutManager(this, 1)

    }

    // Populate Data
    fun getProvince() {
        // Empties both lists before loading so that calling a loader again never stacks rows.
        datas.clear()
        tmpDatas.clear()
        adapter?.notifyDataSetChanged()
        // Grouping by PROVINCE gives one row per distinct province name, so a province with many
        // cities appears once; the id comes from whichever row SQLite keeps for that group.
        var provinceData = KommasDatabaseModule.readableDatabase?.query(
                LocationTable.TABLE_NAME,
                getColumns(LocationTable.TABLE_NAME),
                null,
                null,
                LocationTable.PROVINCE,
                null,
                null,
                null)
        // moveToFirst is false for an empty result, so an empty table goes the same way as a null
        // database: log and close.
        if (provinceData != null && provinceData.moveToFirst()) {
            do {
                Log.d(TAG, "provinceName : "+provinceData.getString(provinceData.getColumnIndex(LocationTable.PROVINCE)))
                datas.add(DataBuilderHelper(mutableMapOf(Pair("id", provinceData.getString(provinceData.getColumnIndex(LocationTable.ID_PROV))), Pair("name", provinceData.getString(provinceData.getColumnIndex(LocationTable.PROVINCE)))),null))
                // Same row also goes into tmpDatas, keeping the search source equal to the full
                // load.
                tmpDatas.add(DataBuilderHelper(mutableMapOf(Pair("id", provinceData.getString(provinceData.getColumnIndex(LocationTable.ID_PROV))), Pair("name", provinceData.getString(provinceData.getColumnIndex(LocationTable.PROVINCE)))),null))
                adapter?.notifyDataSetChanged()
            } while (provinceData.moveToNext())
            provinceData.close()
        } else {
            Log.d(TAG, "provinceData null")
            provinceData?.close()
        }
    }

    // Populate Data
    fun getCity(data: String) {
        datas.clear()
        tmpDatas.clear()
        adapter?.notifyDataSetChanged()
        // Only rows whose PROVINCE equals the given name, grouped by CITY so each city is listed
        // once.
        var cityData = KommasDatabaseModule.readableDatabase?.query(
                LocationTable.TABLE_NAME,
                getColumns(LocationTable.TABLE_NAME),
                LocationTable.PROVINCE + "=?",
                arrayOf(data),
                LocationTable.CITY,
                null,
                null,
                null)
        if (cityData != null && cityData.moveToFirst()) {
            do {
                Log.d(TAG, "cityName : "+cityData.getString(cityData.getColumnIndex(LocationTable.CITY)))
                // For cities, "id" is filled from the ID_PROV column while "name" is the city.
                datas.add(DataBuilderHelper(mutableMapOf(Pair("id", cityData.getString(cityData.getColumnIndex(LocationTable.ID_PROV))), Pair("name", cityData.getString(cityData.getColumnIndex(LocationTable.CITY)))),null))
                tmpDatas.add(DataBuilderHelper(mutableMapOf(Pair("id", cityData.getString(cityData.getColumnIndex(LocationTable.ID_PROV))), Pair("name", cityData.getString(cityData.getColumnIndex(LocationTable.CITY)))),null))
                adapter?.notifyDataSetChanged()
            } while (cityData.moveToNext())
            cityData.close()
        } else {
            Log.d(TAG, "cityData null")
            cityData?.close()
        }
    }

    // Profession Table
    fun getProfession() {
        datas.clear()
        tmpDatas.clear()
        adapter?.notifyDataSetChanged()
        // No filter and grouped by PROFESSION, so each profession is listed once even if it has
        // several options.
        var professionData = KommasDatabaseModule.readableDatabase?.query(
                ProfessionTable.TABLE_NAME,
                getColumns(ProfessionTable.TABLE_NAME),
                null,
                null,
                ProfessionTable.PROFESSION,
                null,
                null,
                null)
        if (professionData != null && professionData.moveToFirst()) {
            do {
                Log.d(TAG, "professionName : "+professionData.getString(professionData.getColumnIndex(ProfessionTable.PROFESSION)))
                datas.add(DataBuilderHelper(mutableMapOf(Pair("id", professionData.getString(professionData.getColumnIndex(ProfessionTable.ID_PROF))), Pair("name", professionData.getString(professionData.getColumnIndex(ProfessionTable.PROFESSION)))),null))
                tmpDatas.add(DataBuilderHelper(mutableMapOf(Pair("id", professionData.getString(professionData.getColumnIndex(ProfessionTable.ID_PROF))), Pair("name", professionData.getString(professionData.getColumnIndex(ProfessionTable.PROFESSION)))),null))
                adapter?.notifyDataSetChanged()
            } while (professionData.moveToNext())
            professionData.close()
        } else {
            Log.d(TAG, "professionData null")
            professionData?.close()
        }
    }

    // Options of a profession, from the Profession Table
    fun getOption(data: String) {
        datas.clear()
        tmpDatas.clear()
        adapter?.notifyDataSetChanged()
        // Rows whose PROFESSION equals the given name, grouped by OPTION so each option of that
        // profession appears once; "id" is filled from ID_PROF.
        var cityData = KommasDatabaseModule.readableDatabase?.query(
                ProfessionTable.TABLE_NAME,
                getColumns(ProfessionTable.TABLE_NAME),
                ProfessionTable.PROFESSION + "=?",
                arrayOf(data),
                ProfessionTable.OPTION,
                null,
                null,
                null)
        if (cityData != null && cityData.moveToFirst()) {
            do {
                Log.d(TAG, "optionName : "+cityData.getString(cityData.getColumnIndex(ProfessionTable.OPTION)))
                datas.add(DataBuilderHelper(mutableMapOf(Pair("id", cityData.getString(cityData.getColumnIndex(ProfessionTable.ID_PROF))), Pair("name", cityData.getString(cityData.getColumnIndex(ProfessionTable.OPTION)))),null))
                tmpDatas.add(DataBuilderHelper(mutableMapOf(Pair("id", cityData.getString(cityData.getColumnIndex(ProfessionTable.ID_PROF))), Pair("name", cityData.getString(cityData.getColumnIndex(ProfessionTable.OPTION)))),null))
                adapter?.notifyDataSetChanged()
            } while (cityData.moveToNext())
            cityData.close()
        } else {
            Log.d(TAG, "optionData null")
            cityData?.close()
        }
    }

    /**
     * Inner class so the click handler can read listType and call setResult and finish on the
     * activity.
     */
    inner class Adapter(objects: MutableList<DataBuilderHelper>): DataAdapter<Adapter.ViewHolder>(objects) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.component_list_single_item, parent, false)
            // Anonymous subclass since ViewHolder is open; it adds nothing.
            return object : ViewHolder(itemView) {

            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // position is captured by the listener below, so a click reads the row at the position
            // it was bound to.
            holder.title.text = getItem(position)["name"].toString()
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val returnIntent = Intent()
                    // If listType is null no "result" extra is set; any other value outside the
                    // four known types is tagged "FROMCOUNTRY".
                    listType?.let {
                        when (it) {
                            "profession" -> { returnIntent.putExtra("result", "FROMPROFESSION") }
                            "option"     -> { returnIntent.putExtra("result", "FROMOPTION") }
                            "province"   -> { returnIntent.putExtra("result", "FROMPROVINCE") }
                            "city"        -> { returnIntent.putExtra("result", "FROMCITY") }
                            else           -> { returnIntent.putExtra("result", "FROMCOUNTRY") }
                        }
                    }
                    // Both values are read from the row shown at this position, so after filtering
                    // they describe the filtered row the user tapped.
                    returnIntent.putExtra("id", getItem(position)["id"].toString())
                    returnIntent.putExtra("name", getItem(position)["name"].toString())
                    // RESULT_OK plus finish sends the intent back to whoever started this activity
                    // for a result.
                    setResult(Activity.RESULT_OK,returnIntent)
                    finish()
                }
            })
        }

        /**
         * Looks up the title view once per holder so binding only sets text.
         */
        inner open class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val title: TextView

            init {
                title = view.findViewById(R.id.title) as TextView
            }
        }
    }


}
