/*
 * Holds the column names and the create and drop SQL for the profession table: an integer key,
 * plus profession id, profession and option, all as TEXT.
 */
package com.zalveza.kommas.database.table

object ProfessionTable {
    val TABLE_NAME = "profession"
    val ID = "_id"
    val ID_PROF = "id_profession"
    val PROFESSION = "profession"
    val OPTION = "option"

    val SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY, " +
            ID_PROF + " TEXT, " +
            PROFESSION + " TEXT, " +
            OPTION + " TEXT);"

    val SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME
}
