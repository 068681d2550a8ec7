/*
 * Holds the column names and the create and drop SQL for the community invitation table. Every
 * column besides the integer primary key is stored as TEXT.
 */
package com.zalveza.kommas.database.table

object CommunityInvitationTable {
    val TABLE_NAME = "communityinvitation"
    val ID = "_id"
    val ID_COMMUNITY = "id_community"
    val TITLE = "title"
    val VISIBLE = "visible"
    val PICTURE = "picture"

    val SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY, " +
            ID_COMMUNITY + " TEXT, " +
            TITLE + " TEXT, " +
            VISIBLE + " TEXT, " +
            PICTURE + " TEXT);"

    val SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME
}
