/*
 * Holds the column names and the create and drop SQL for the location table: an integer key, plus
 * province id, province and city as TEXT.
 */
package com.zalveza.kommas.database.table

object LocationTable {
    val TABLE_NAME = "location"
    val ID = "_id"
    val ID_PROV = "id_province"
    val PROVINCE = "province"
    val CITY = "city"

    val SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY, " +
            ID_PROV + " TEXT, " +
            PROVINCE + " TEXT, " +
            CITY + " TEXT);"

    val SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME
}
