/*
 * Creates the app's SQLite database through SQLiteOpenHelper, building four tables from the
 * statements held by the table objects. On a version change it drops all four tables and recreates
 * them, so stored rows are discarded rather than migrated.
 */
package com.zalveza.kommas.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalveza.kommas.database.table.CommunityInvitationTable
import com.zalveza.kommas.database.table.LocationTable
import com.zalveza.kommas.database.table.ProfessionTable
import com.zalveza.kommas.database.table.UserTable

class KommasDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private var DATABASE_NAME    = "kommasdb"
        private var DATABASE_VERSION = 1
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(UserTable.SQL_CREATE)
        db.execSQL(LocationTable.SQL_CREATE)
        db.execSQL(ProfessionTable.SQL_CREATE)
        db.execSQL(CommunityInvitationTable.SQL_CREATE)
    }

    /**
     * The drops run before onCreate so that the create statements do not meet tables that already
     * exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(UserTable.SQL_DELETE)
        db.execSQL(LocationTable.SQL_DELETE)
        db.execSQL(ProfessionTable.SQL_DELETE)
        db.execSQL(CommunityInvitationTable.SQL_DELETE)
        onCreate(db)
    }



}
