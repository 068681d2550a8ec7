/*
 * Lets the user replace their stored profile picture. onCreate loads the local user row through
 * initData, previews any saved avatar and wires two buttons. The change control opens an image
 * picker whose result reaches onSelectedAvatar through onActivityResult; that method stores the
 * file Uri and previews it. The continue button refuses to upload until that Uri is set, then
 * updateAvatar posts the file as a multipart request with the stored xtoken and ximei as headers.
 * A successful JSON reply writes the returned value back into the same local row and closes the
 * screen.
 */
package com.zalveza.kommas.activity.profile

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.zalveza.kommas.R
import com.zalveza.kommas.database.KommasDatabaseModule
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.isJSONObject
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.FontsOverrideHelper
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadStatusDelegate
import org.jetbrains.anko.toast
import org.json.JSONObject
import java.io.File
import java.util.UUID

class ChangeAvatarActivity : AppCompatActivity() {

    private val TAG = ChangeAvatarActivity::class.java.simpleName

    /**
     * Request code passed to the picker in takeImage; onActivityResult acts only on results
     * carrying this same value, 123.
     */
    private val TAKE_AVATAR = 123

    /**
     * Created in onCreate; updateAvatar and every upload callback dereference it with !!, so they
     * depend on onCreate having run first.
     */
    private var progressDialog: ProgressDialog? = null
    private var images = arrayListOf<Image>()
    private var imagePath: String? = null
    /**
     * Set only by onSelectedAvatar. The continue button treats null as "no new picture chosen",
     * and updateAvatar uploads the path of this Uri.
     */
    private var imageUri: Uri? = null

    /**
     * Placeholders kept until initData finds the user row; if no row is read they stay as they
     * are, and idUser then ends up in the upload address.
     */
    private var idUser = "-"
    private var avatar = "-"
    private var xtoken: String? = null
    private var ximei: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_avatar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.profile_menu_change_avatar).toUpperCase()

        val updateAvatarButton: Button = this.findViewById(R.id.update_avatar_button_continue)
        updateAvatarButton.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        // Built before any listener is attached, so the upload path can always reach it.
        progressDialog = progressDialog(this, true, "Please wait ...")

        // Must run before the avatar check below, which reads the avatar field this call fills.
        initData()

        // The stored avatar value is handed to Glide as-is, cropped to a circle and sized to 200
        // by 200.
        if (avatar != "" && avatar != "-") {
            val avatarUser: ImageView = this.findViewById(R.id.update_avatar_image)
            avatarUser.setBackgroundResource(android.R.color.transparent)
            Glide.with(applicationContext)
                    .load(avatar)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(this))
                    .override(200, 200)
                    .into(avatarUser)
        }

        val changeAvatarButton: TextView = this.findViewById(R.id.update_avatar_change_avatar)
        changeAvatarButton.setOnClickListener {
            takeImage()
        }

        // Same view id as updateAvatarButton above, looked up again to attach the click handler.
        val updateAvatar: Button = this.findViewById(R.id.update_avatar_button_continue)
        updateAvatar.setOnClickListener {
            // Blocks the upload until a picture has been picked, showing a toast instead.
            if (imageUri == null) toast("Ganti avatar Anda terlebih dahulu!") else updateAvatar()
        }
    }

    fun initData() {
        val db = KommasDatabaseModule.readableDatabase

        val defaultId = "1"

        var cursor: Cursor? = null

        // Reads the row whose UserTable.ID equals "1", passed as a bound argument; if db is null
        // the cursor stays null and no field changes.
        cursor = db?.query(
                UserTable.TABLE_NAME,
                null,
                UserTable.ID + "=?",
                arrayOf(defaultId),
                null,
                null,
                null
                , null
        )

        // moveToFirst is false on an empty result, so the fields keep their defaults; only the
        // first matching row is read.
        if (cursor != null && cursor.moveToFirst()) {
            idUser = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.ID_USER))
            avatar = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.AVATAR))
            xtoken = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.TOKEN))
            ximei = cursor.getString(cursor.getColumnIndexOrThrow(UserTable.IMEI))

            Log.d(TAG, "idUser  :" + idUser)
            Log.d(TAG, "avatar : " + avatar)
        }
        // Closed on both paths; the safe call covers the null cursor.
        cursor?.close()
    }

    fun takeImage() {
        ImagePicker.create(this)
                .returnAfterFirst(true)
                .folderMode(true)
                .folderTitle("Folder")
                .imageTitle("Tap to select")
                .single()
                .showCamera(true)
                .imageDirectory("Kommas")
                .start(TAKE_AVATAR)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_AVATAR) {
            // The picker's result list is cast to ArrayList so it can be stored in images and
            // passed on.
            images = ImagePicker.getImages(data) as ArrayList<Image>

            onSelectedAvatar(images)
        }
    }

    fun onSelectedAvatar(images: ArrayList<Image>) {
        if (images.isNotEmpty()) {
            // Each pass overwrites imagePath, so the loop leaves the path of the last entry; the
            // isNotEmpty check guarantees it runs at least once.
            for (i in 0 until images.size) {
                imagePath = images[i].path
            }

            val newFile = File(imagePath!!)
            imageUri = Uri.fromFile(newFile)

            Log.d(TAG, "onSelectedAvatar: imagePath : $imagePath")
            Log.d(TAG, "onSelectedAvatar: imageUri : $imageUri")

            if (imageUri != null) {
                val avatarUser: ImageView = this.findViewById(R.id.update_avatar_image)
                avatarUser.setBackgroundResource(android.R.color.transparent)
                Glide.with(applicationContext)
                        .load(imageUri)
                        .centerCrop()
                        .transform(CircleClassTransformHelper(this))
                        .override(200, 200)
                        .into(avatarUser)
            }
        }
    }

    fun updateAvatar() {
        // Shows the dialog only if it is not already up, so a second tap does not stack it.
        if (!progressDialog!!.isShowing) progressDialog?.show()

        val url = "https://api.example/api/user/change-photo/" + idUser
        // A fresh random id for each call, so repeated attempts are separate uploads.
        val uploadId = UUID.randomUUID().toString()

        // The picked file goes under form field "fileUpload", and the request may be retried up to
        // 2 times before the delegate reports an error.
        val uploadRequest: MultipartUploadRequest =
                MultipartUploadRequest(this, uploadId, url)
                        .addFileToUpload(
                                imageUri?.path
                                , "fileUpload"
                        )
                        .addHeader(
                                "Content-Type"
                                , "application/json"
                        )
                        .addHeader(
                                "X-TOKEN"
                                , xtoken
                        )
                        .addHeader(
                                "X-IMEI"
                                , ximei
                        )
                        .setMaxRetries(2)
                        .setMethod("POST")
                        .setDelegate(object : UploadStatusDelegate {
                            // Progress is ignored; the dialog stays up until one of the three end
                            // callbacks runs.
                            override fun onProgress(uploadInfo: UploadInfo?) {
                            }

                            override fun onError(uploadInfo: UploadInfo?, exception: java.lang.Exception?) {
                                if (progressDialog!!.isShowing) progressDialog?.dismiss()
                                toast("Unggah avatar gagal!")
                            }

                            // The dialog is dismissed first on every completion. A null body then
                            // does nothing more, leaving the screen open with no message.
                            override fun onCompleted(uploadInfo: UploadInfo?, serverResponse: ServerResponse?) {
                                if (progressDialog!!.isShowing) progressDialog?.dismiss()

                                val response: String? = serverResponse?.bodyAsString

                                if (response != null) {
                                    // A body that is not a JSON object shows the same failure
                                    // toast as a false status.
                                    if (response.isJSONObject) {
                                        val result = JSONObject(response)
                                        Log.d(TAG, "result : $result")

                                        // When status is false, the dialog closes with a failure
                                        // toast and the screen stays open for another try.
                                        val status = result.booleanFor("status")

                                        if (status) {
                                            val imageUrl = result.stringFor("data")
                                            Log.d(TAG, "imageUrl : $imageUrl")

                                            // Writes to the same row, ID "1", that initData reads,
                                            // so reopening this screen loads the new avatar.
                                            val database = KommasDatabaseModule.writableDatabase

                                            val values = ContentValues()
                                            val selection = UserTable.ID + " = ?"
                                            val selectionArgs = arrayOf("1")

                                            // The "data" string from the reply replaces AVATAR;
                                            // the row is left unchanged if the writable database
                                            // is null.
                                            values.put(UserTable.AVATAR, result.stringFor("data"))

                                            database?.update(
                                                    UserTable.TABLE_NAME,
                                                    values,
                                                    selection,
                                                    selectionArgs
                                            )

                                            // The screen closes only after a true status and the
                                            // local update.
                                            finish()
                                        } else {
                                            toast("Terjadi kesalahan, coba ulangi lagi!")
                                        }
                                    } else {
                                        toast("Terjadi kesalahan, coba ulangi lagi!")
                                    }
                                }
                            }

                            // Cancellation dismisses the dialog and shows its own toast; the
                            // picked Uri is kept, so the user can tap continue again.
                            override fun onCancelled(uploadInfo: UploadInfo?) {
                                if (progressDialog!!.isShowing) progressDialog?.dismiss()
                                toast("Unggah avatar dibatalkan!")
                            }
                        })
        // Nothing is sent until this call; the delegate's callbacks then handle the dialog, toasts
        // and local update.
        uploadRequest.startUpload()
    }

}
