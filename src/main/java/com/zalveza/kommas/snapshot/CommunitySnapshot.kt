/*
 * Mutable holder for one community: its text fields and status, a member count that starts at 0,
 * and two flags that start false.
 */
package com.zalveza.kommas.snapshot

class CommunitySnapshot {

    var id : String? = null
    var title : String? = null
    var icon : String? = null
    var telegram : String? = null
    var whatsapp : String? = null
    var status : String? = null
    var memberCount : Int = 0
    var visible : Boolean = false
    var selected : Boolean = false
}
