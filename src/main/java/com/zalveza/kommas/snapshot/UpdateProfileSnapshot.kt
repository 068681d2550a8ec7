/*
 * Mutable holder for profile fields in three groups: personal details, a domicile address, and
 * profession details with their own address. Every text field starts null and both shared flags
 * start false, so an unset value must be handled before use.
 */
package com.zalveza.kommas.snapshot

class UpdateProfileSnapshot{

    var fullName : String? = null
    var phoneNumber : String? = null
    var email : String? = null
    var gender : String? = null

    var domicileStreet1 : String? = null
    var domicileStreet2 : String? = null
    var domicileProvince : String? = null
    var domicileCity : String? = null
    var domicileZip : String? = null
    var domicilePhone : String? = null
    /**
     * Each address group has its own shared flag, so the two groups are flagged separately.
     */
    var domicileShared : Boolean = false

    var profession : String? = null
    var option : String? = null
    var position : String? = null

    var professionStreet1 : String? = null
    var professionStreet2 : String? = null
    var professionProvince : String? = null
    var professionCity : String? = null
    var professionZip : String? = null
    var professionPhone : String? = null
    var professionShared : Boolean = false
}
