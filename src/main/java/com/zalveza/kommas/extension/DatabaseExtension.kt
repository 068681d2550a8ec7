/*
 * Moves data between the SQLite database from KommasDatabaseModule and app objects. getColumns
 * reads a table's live column list. insertToDB and updateToDB use that list to decide which JSON
 * keys become ContentValues, so extra JSON keys are ignored. getUserData fills a UserDataSnapshot
 * from the user row with _id 1, with a progress dialog from DialogExtension around the read.
 * clearDB empties a table without dropping it. Each database handle is nullable: with a null
 * handle, every function writes nothing and getUserData returns an unfilled snapshot.
 */
package com.zalveza.kommas.extension

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.snapshot.UserDataSnapshot
import org.json.JSONObject

/**
 * The projection comes from getColumns, so it is every column currently in the table. When no row
 * has _id 1, the snapshot comes back with its defaults untouched. getColumnIndexOrThrow throws if
 * the table lacks a column named in UserTable.
 */
fun getUserData(context: Context): UserDataSnapshot {
    val dialog = progressDialog(context, true, "Please wait ...")
    dialog.show()
    val userDataSnapshot = UserDataSnapshot()
    val db = KommasDatabaseModule.getReadableDatabase()
    // The ? placeholder is bound to the string "1", so only the row with _id 1 can match.
    val cursor = db?.query(UserTable.TABLE_NAME, getColumns(UserTable.TABLE_NAME), "${UserTable.ID}=?", arrayOf("1"), null, null, null, null)
    if (cursor!=null && cursor.moveToFirst()) {
        userDataSnapshot.idInvitation = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_INVITATION))
        userDataSnapshot.idUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_USER))
        userDataSnapshot.gender = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.GENDER))
        userDataSnapshot.dataStatus = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DATA_STATUS))
        userDataSnapshot.fullName = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.FULL_NAME))
        userDataSnapshot.phone = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PHONE))
        userDataSnapshot.avatar = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.AVATAR))
        userDataSnapshot.imei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))
        userDataSnapshot.profession = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION))
        userDataSnapshot.option = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.OPTION))
        userDataSnapshot.position = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.POSITION))
        userDataSnapshot.email = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.EMAIL))
        userDataSnapshot.loginStatus = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.LOGIN_STATUS))
        userDataSnapshot.type = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TYPE))
        userDataSnapshot.domicileStreet1 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_STREET1))
        userDataSnapshot.domicileStreet2 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_STREET2))
        userDataSnapshot.domicileCity = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_CITY))
        userDataSnapshot.domicileProvince = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_PROVINCE))
        userDataSnapshot.domicileZip = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_ZIP))
        userDataSnapshot.domicilePhone = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_PHONE))
        // Only a stored 1 gives true; 0, 2 or any other number gives false.
        userDataSnapshot.domicileShared = cursor.getInt(cursor.getColumnIndexOrThrow(UserTable.DOMICILE_SHARED)) == 1
        userDataSnapshot.professionStreet1 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_STREET1))
        userDataSnapshot.professionStreet2 = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_STREET2))
        userDataSnapshot.professionCity = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_CITY))
        userDataSnapshot.professionProvince = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_PROVINCE))
        userDataSnapshot.professionZip = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_ZIP))
        userDataSnapshot.professionPhone = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_PHONE))
        userDataSnapshot.professionShared = cursor.getInt(cursor.getColumnIndexOrThrow(UserTable.PROFESSION_SHARED)) == 1
        userDataSnapshot.token = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
        Log.d("getUserData", "idUser : ${userDataSnapshot.idUser}")
    }
    // The cursor is closed whether or not a row matched.
    cursor?.close()
    if (dialog.isShowing) {
        dialog.dismiss()
    }
    return userDataSnapshot
}

/**
 * Queries every row with a null projection, but only to read the cursor's columnNames. The names
 * come from the schema, so an empty table still returns them. For UserTable it returns the 30
 * names in declared order. It returns null when the database handle is null.
 */
fun getColumns(tableName: String): Array<String>?
{
    val db = KommasDatabaseModule.getWritableDatabase()
    val cursorColumns = db?.query(tableName,null, null,
        null, null, null, null)
    val columnsNames = cursorColumns?.columnNames
    cursorColumns?.close()
    return columnsNames
}

/**
 * The JvmName is required because this extension and the top-level getColumns would both compile
 * to a static getColumns(String) in the same file class.
 */
@JvmName("getColumnsOf")
fun String.getColumns(): Array<String>? = getColumns(this)

/**
 * Builds ContentValues from the table's columns that also appear in data with a non-null value.
 * Each value is stored as a string, and SQLite's column affinity converts it for INTEGER columns.
 * Example: {"full_name":"A","extra":5} inserts full_name only; every other column gets NULL, and
 * _id gets the next rowid.
 */
fun insertToDB(data: JSONObject, tableName: String)
{
    val db = KommasDatabaseModule.getWritableDatabase()
    val columnsNames = getColumns(tableName)
    val contentValues = ContentValues()
    columnsNames?.forEach { columnsName ->
        if (!data.isNull(columnsName)) {
            contentValues.put(columnsName, data.stringFor(columnsName))
        }
    }
    db?.insert(tableName, null, contentValues)
}

/**
 * The JvmName avoids a JVM signature clash with the top-level updateToDB taking (JSONObject,
 * String, String, Array<String>).
 */
@JvmName("updateToDBOf")
fun JSONObject.updateToDB(tableName: String, selection: String, selectionArgs: Array<String>) = updateToDB(this, tableName, selection, selectionArgs)

/**
 * Uses the same column filtering as insertToDB, but keys that are absent or null in data leave the
 * stored values unchanged instead of clearing them. The ? marks in selection are filled from
 * selectionArgs in order. For example, "_id=?" with ["1"] updates the row that getUserData reads.
 */
fun updateToDB(data: JSONObject, tableName: String, selection: String, selectionArgs: Array<String>)
{
    val db = KommasDatabaseModule.getWritableDatabase()
    val columnsNames = getColumns(tableName)
    val contentValues = ContentValues()
    columnsNames?.forEach { columnsName ->
        if (!data.isNull(columnsName)) {
            contentValues.put(columnsName, data.stringFor(columnsName))
        }
    }
    db?.update(tableName, contentValues, selection, selectionArgs)
}

/**
 * A null where clause deletes every row but keeps the table. An empty user table then gives the
 * next insert _id 1 again.
 */
fun clearDB(tableName: String){
    val db = KommasDatabaseModule.getWritableDatabase()
    db?.delete(tableName, null, null)
}
