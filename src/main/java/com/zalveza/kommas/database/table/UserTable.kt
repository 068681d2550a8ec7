/*
 * Defines the schema of the SQLite "user" table. Each constant names one column, and SQL_CREATE
 * builds the CREATE TABLE statement from those same constants, so a rename changes the schema too.
 * DatabaseExtension reads these columns by name into a UserDataSnapshot. insertToDB and updateToDB
 * copy only the JSON keys that equal the table's live column names, so JSON meant for this table
 * must use exactly these names as keys.
 */
package com.zalveza.kommas.database.table

object UserTable {
    val TABLE_NAME = "user"
    val ID = "_id"
    val ID_INVITATION = "id_invitation"
    val ID_USER = "id_user"
    val GENDER = "gender"
    val DATA_STATUS = "data_status"
    val FULL_NAME = "full_name"
    val PHONE = "phone"
    val AVATAR = "avatar"
    val IMEI = "imei"
    val PROFESSION = "profession"
    val OPTION = "option"
    val POSITION = "position"
    val EMAIL = "email"
    val LOGIN_STATUS = "login_status"
    val TYPE = "type"
    val DOMICILE_STREET1 = "domicile_street1"
    val DOMICILE_STREET2 = "domicile_street2"
    val DOMICILE_CITY = "domicile_city"
    val DOMICILE_PROVINCE = "domicile_province"
    val DOMICILE_ZIP = "domicile_zip"
    val DOMICILE_PHONE = "domicile_phone"
    val DOMICILE_SHARED = "domicile_shared"
    val PROFESSION_STREET1 = "profession_street1"
    val PROFESSION_STREET2 = "profession_street2"
    val PROFESSION_CITY = "profession_city"
    val PROFESSION_PROVINCE = "profession_province"
    val PROFESSION_ZIP = "profession_zip"
    val PROFESSION_PHONE = "profession_phone"
    val PROFESSION_SHARED = "profession_shared"
    val TOKEN = "token"

    /**
     * Because _id is declared INTEGER PRIMARY KEY, SQLite treats it as the rowid. An insert
     * without _id takes the largest existing rowid plus 1, or 1 when the table is empty, and
     * getUserData reads _id 1. The two *_shared columns are INTEGER flags, and only the value 1 is
     * read back as true. The order of columns here is the order getColumns returns: 30 names, from
     * _id to token.
     */
    val SQL_CREATE =
            "CREATE TABLE $TABLE_NAME (" +
                    "$ID INTEGER PRIMARY KEY, " +
                    "$ID_INVITATION TEXT, " +
                    "$ID_USER TEXT, " +
                    "$GENDER TEXT, " +
                    "$DATA_STATUS TEXT, " +
                    "$FULL_NAME TEXT, " +
                    "$PHONE TEXT, " +
                    "$AVATAR TEXT, " +
                    "$IMEI TEXT, " +
                    "$PROFESSION TEXT, " +
                    "$OPTION TEXT, " +
                    "$POSITION TEXT, " +
                    "$EMAIL TEXT, " +
                    "$LOGIN_STATUS TEXT, " +
                    "$TYPE TEXT, " +
                    "$DOMICILE_STREET1 TEXT, " +
                    "$DOMICILE_STREET2 TEXT, " +
                    "$DOMICILE_CITY TEXT, " +
                    "$DOMICILE_PROVINCE TEXT, " +
                    "$DOMICILE_ZIP TEXT, " +
                    "$DOMICILE_PHONE TEXT, " +
                    "$DOMICILE_SHARED INTEGER, " +
                    "$PROFESSION_STREET1 TEXT, " +
                    "$PROFESSION_STREET2 TEXT, " +
                    "$PROFESSION_CITY TEXT, " +
                    "$PROFESSION_PROVINCE TEXT, " +
                    "$PROFESSION_ZIP TEXT, " +
                    "$PROFESSION_PHONE TEXT, " +
                    "$PROFESSION_SHARED INTEGER, " +
                    "$TOKEN TEXT);"

    /**
     * IF EXISTS makes the drop succeed when the table is already absent.
     */
    val SQL_DELETE = "DROP TABLE IF EXISTS $TABLE_NAME"
}
