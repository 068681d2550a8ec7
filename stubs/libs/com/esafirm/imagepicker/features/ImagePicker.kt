// Stand-in for Android Image Picker's ImagePicker (not served): it asks the system's gallery for one
// image (ACTION_GET_CONTENT, image/*) and reads the chosen file back from the result's data Uri.
// The picker's own screen options (folders, titles, camera, directory) have nothing to act on here.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePicker private constructor(private val activity: Activity) {
    fun returnAfterFirst(returnAfterFirst: Boolean) = this
    fun folderMode(folderMode: Boolean) = this
    fun folderTitle(title: String) = this
    fun imageTitle(title: String) = this
    fun single() = this
    fun showCamera(show: Boolean) = this
    fun imageDirectory(directory: String) = this

    fun start(requestCode: Int) =
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode)

    companion object {
        private var appContext: Context? = null

        @JvmStatic fun create(activity: Activity) = ImagePicker(activity).also { appContext = activity.applicationContext }

        /** A file:// Uri gives its path; a content:// Uri is copied to a file in the cache folder. */
        @JvmStatic fun getImages(intent: Intent?): ArrayList<Image>? {
            val uri = (intent ?: return null).data ?: return arrayListOf()
            if (uri.scheme == ContentResolver.SCHEME_FILE) return arrayListOf(Image(uri.path!!))
            val context = appContext!!
            val file = File.createTempFile("picked", ".img", context.cacheDir)
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            return arrayListOf(Image(file.path))
        }
    }
}
