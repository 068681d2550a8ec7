package com.zalveza.kommas.snapshot

/**
 * Mutable holder for a member's id, name and picture, all starting null.
 */
class MemberSnapshot {

    var id : String? = null
    var name : String? = null
    var profilePicture : String? = null
}
