// Stand-in for TagCloudLinkView's Tag (not served).
package com.ns.developer.tagview.entity

class Tag(val id: Int, val text: String)
