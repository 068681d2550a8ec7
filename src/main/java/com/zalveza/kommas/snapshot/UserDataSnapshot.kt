package com.zalveza.kommas.snapshot

/**
 * Mutable holder for one user's account data, including a token, status strings and identifiers.
 * It also carries the domicile and profession groups under the same field names as
 * UpdateProfileSnapshot, so values can be copied field by field between the two.
 */
class UserDataSnapshot {

    var idUser : String? = null
    var gender : String? = null
    /**
     * dataStatus, like loginStatus, is free text rather than a boolean, so comparisons must match
     * its exact string.
     */
    var dataStatus : String? = null
    var fullName : String? = null
    var avatar : String? = null
    var imei : String? = null
    var profession : String? = null
    var option : String? = null
    var position : String? = null
    var email : String? = null
    var loginStatus : String? = null
    var type : String? = null
    var idInvitation : String? = null
    var phone : String? = null
    var token : String? = null

    // Domicile
    var domicileStreet1 : String? = null
    var domicileStreet2 : String? = null
    var domicileCity : String? = null
    var domicileProvince : String? = null
    var domicileZip : String? = null
    var domicilePhone : String? = null
    /**
     * Starts false, as in UpdateProfileSnapshot.
     */
    var domicileShared : Boolean = false

    // Profession
    var professionStreet1 : String? = null
    var professionStreet2 : String? = null
    var professionProvince : String? = null
    var professionCity : String? = null
    var professionZip : String? = null
    var professionPhone : String? = null
    var professionShared : Boolean = false
}
