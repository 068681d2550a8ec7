// Stand-in for Android Image Picker's Image (not served): a picked image file.
package com.esafirm.imagepicker.model

class Image(val path: String)
