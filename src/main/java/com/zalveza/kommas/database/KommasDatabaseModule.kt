/*
 * Forwards database requests to a KommasDatabaseInterface registered through setAppListener. It
 * returns null until one is set.
 */
package com.zalveza.kommas.database

import android.database.sqlite.SQLiteDatabase

object KommasDatabaseModule : KommasDatabaseInterface {

    private var dbInterface: KommasDatabaseInterface? = null

    fun setAppListener(dbInterface: KommasDatabaseInterface) {
        this.dbInterface = dbInterface
    }

    override fun getWritableDatabase(): SQLiteDatabase? {
        return if (dbInterface != null) dbInterface!!.getWritableDatabase() else null
    }

    override fun getReadableDatabase(): SQLiteDatabase? {
        return if (dbInterface != null) dbInterface!!.getReadableDatabase() else null
    }

    /**
     * Property forms of the two getters, with JVM names set so Java callers see writableDatabase()
     * and readableDatabase().
     */
    val writableDatabase: SQLiteDatabase? @JvmName("writableDatabase") get() = getWritableDatabase()
    val readableDatabase: SQLiteDatabase? @JvmName("readableDatabase") get() = getReadableDatabase()
}
