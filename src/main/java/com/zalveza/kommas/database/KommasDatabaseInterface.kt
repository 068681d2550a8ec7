/*
 * Declares access to writable and readable SQLite database handles, either of which may be null.
 */
package com.zalveza.kommas.database

import android.database.sqlite.SQLiteDatabase

interface KommasDatabaseInterface {
    fun getWritableDatabase(): SQLiteDatabase?
    fun getReadableDatabase(): SQLiteDatabase?
}
