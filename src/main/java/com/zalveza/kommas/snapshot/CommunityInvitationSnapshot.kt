/*
 * Mutable holder for a community invitation entry; visible is a string, unlike click.
 */
package com.zalveza.kommas.snapshot

class CommunityInvitationSnapshot(){

    var id : String? = null
    var title : String? = null
    var picture : String? = null
    var visible : String = "false"
    var click : Boolean = false

}
