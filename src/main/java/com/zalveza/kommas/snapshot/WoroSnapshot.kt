package com.zalveza.kommas.snapshot

/**
 * Mutable holder for one event entry: text details, start date and time kept as strings, and three
 * flags that all start false.
 */
class WoroSnapshot {

    var id : String? = null
    var title : String? = null
    var description : String? = null
    var address : String? = null
    var icon : String? = null
    var createBy : String? = null
    var dateStart : String? = null
    var timeStart: String? = null
    var vote : Boolean = false
    var participate : Boolean = false
    var emergency : Boolean = false
}
