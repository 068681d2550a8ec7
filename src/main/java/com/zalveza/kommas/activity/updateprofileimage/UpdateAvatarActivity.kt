/*
 * Lets a signed-in user pick a new avatar image, upload it, and then continue to the domicile
 * screen. onCreate loads the stored user data, fills the profile labels and draws a round
 * placeholder from the name's initials. Tapping the change control opens the image picker, whose
 * result passes through onActivityResult to onSelectedAvatar, which stores the file path and Uri
 * and shows a preview. The continue button calls updateProfile only once imageUri is set; on a
 * successful JSON reply, the returned image value is written to the user table and
 * DomicileActivity opens. Back must be pressed twice within five seconds to return to login.
 */
package com.zalveza.kommas.activity.updateprofileimage

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.zalveza.kommas.R
import com.zalveza.kommas.activity.domicile.DomicileActivity
import com.zalveza.kommas.activity.login.LoginActivity
import com.zalveza.kommas.database.table.UserTable
import com.zalveza.kommas.extension.booleanFor
import com.zalveza.kommas.extension.getUserData
import com.zalveza.kommas.extension.isJSONObject
import com.zalveza.kommas.extension.progressDialog
import com.zalveza.kommas.extension.stringFor
import com.zalveza.kommas.extension.updateToDB
import com.zalveza.kommas.helper.CircleClassTransformHelper
import com.zalveza.kommas.helper.FontsOverrideHelper
import com.zalveza.kommas.snapshot.UserDataSnapshot
import java.io.File
import java.util.UUID
import kotlinx.android.synthetic.main.activity_update_avatar.*
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadStatusDelegate
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class UpdateAvatarActivity : AppCompatActivity() {

    private val TAG = UpdateAvatarActivity::class.java.simpleName

    /**
     * Request code handed to the picker and checked in onActivityResult to recognise the picker's
     * result.
     */
    private val TAKE_AVATAR = 123

    private var images: ArrayList<Image> = ArrayList()

    private var imagePath: String? = null

    /**
     * Set only by onSelectedAvatar, so it stays null until a picture is chosen; the continue
     * button checks it before uploading.
     */
    private var imageUri: Uri? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Fallback text for the placeholder avatar, kept when fullName is null.
     */
    private var initial: String? = "UN"

    /**
     * Set by the first back press and cleared by a background task five seconds later.
     */
    private var doubleBackToExitPressedOnce = false

    private var idUser: String? = null

    private var fullName: String? = null

    private var email: String? = null

    private var mobilePhone: String? = null

    private var xtoken: String? = null

    private var ximei: String? = null

    private var userDataSnapshot: UserDataSnapshot = UserDataSnapshot()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_avatar)

        update_profile_button_continue.typeface = FontsOverrideHelper.typeFaceFont(this, 1)

        progressDialog = progressDialog(this, true, "Please wait ...")

        // The snapshot supplies every field read below; idUser later forms the end of the upload
        // URL.
        userDataSnapshot = getUserData(this)
        idUser = userDataSnapshot.idUser

        fullName = userDataSnapshot.fullName
        email = userDataSnapshot.email
        mobilePhone = userDataSnapshot.phone

        xtoken = userDataSnapshot.token
        ximei = userDataSnapshot.imei

        update_profile_name_tittle.text = fullName
        update_profile_name.text = fullName
        update_profile_email.text = email
        update_profile_phone_number.text = mobilePhone

        fullName?.let {
            // Runs of spaces count as one, so no piece is empty; an empty name gives no initial.
            val name = it.trim().split(Regex(" +"))

            val firstName: String
            val lastName: String

            // A single word uses its first letter twice, so "Ann" gives "AA". Two or more words
            // use the first letters of the first two, so "Ann Marie Lee" gives "AM". take(1)
            // returns an empty string for an empty name, where substring(0, 1) would throw.
            if (name.size == 1) {
                firstName = name[0].take(1)
                lastName = name[0].take(1)
            } else {
                firstName = name[0].substring(0, 1)
                lastName = name[1].substring(0, 1)
            }

            initial = firstName + lastName
        }

        // The initials are uppercased and drawn in white on a transparent circle. The oval stroke
        // background set next supplies the visible ring, which onSelectedAvatar clears once a
        // photo is shown.
        val drawable = TextDrawable.builder()
                .beginConfig()
                .textColor(resources.getColor(R.color.white, theme))
                .bold()
                .toUpperCase()
                .fontSize(72) /* size in px */
                .useFont(FontsOverrideHelper.typeFaceFont(this, 1))
                .endConfig()
                .buildRound(initial, resources.getColor(android.R.color.transparent, theme))
        update_profile_avatar.setImageDrawable(drawable)
        update_profile_avatar.setBackgroundResource(R.drawable.border_oval_white_stroke)

        update_profile_change_avatar.setOnClickListener {
            takeImage()
        }

        // Uploading is refused with a toast until a picture has been picked, because updateProfile
        // reads the file path from imageUri.
        update_profile_button_continue.setOnClickListener {
            if (imageUri == null) {
                toast("Ganti avatar Anda terlebih dahulu!")
            } else {
                updateProfile()
            }
        }

    }

    /**
     * Opens the picker in single mode with the camera offered; the pick comes back to
     * onActivityResult under TAKE_AVATAR.
     */
    fun takeImage() {
        ImagePicker.create(this)
                .returnAfterFirst(true) // return right after the first pick
                .folderMode(true) // set folder mode
                .folderTitle("Folder") // folder selection title
                .imageTitle("Tap to select") // image selection title
                .single() // single mode
                .showCamera(true) // show camera
                .imageDirectory("Kommas") // directory name for captured image
                .start(TAKE_AVATAR) // start image picker activity with request code
    }

    /**
     * Only a successful result carrying TAKE_AVATAR is handled, so a cancelled pick leaves the
     * previous selection and imageUri unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_AVATAR) {
            images = ImagePicker.getImages(data) as ArrayList<Image>

            onSelectedAvatar(images)
        }
    }

    /**
     * The loop leaves imagePath holding the last image's path, which in single mode is the one
     * picked. That path becomes a file Uri, later uploaded through its path. Glide draws the image
     * centre-cropped, circled and sized 150 by 150 over the cleared background.
     */
    fun onSelectedAvatar(images: ArrayList<Image>) {
        for (i in 0 until images.size) {
            imagePath = images[i].path
        }

        val newFile = File(imagePath)
        imageUri = Uri.fromFile(newFile)

        Log.d(TAG, "onSelectedAvatar: imagePath : " + imagePath)
        Log.d(TAG, "onSelectedAvatar: imageUri : " + imageUri)

        imageUri?.let {
            update_profile_avatar.setBackgroundResource(android.R.color.transparent)

            Glide.with(applicationContext)
                    .load(imageUri)
                    .centerCrop()
                    .transform(CircleClassTransformHelper(this))
                    .override(150, 150)
                    .into(update_profile_avatar)
        }
    }

    /**
     * Shows the dialog unless it is already visible. Then builds a multipart POST with a fresh
     * random upload id, sending the picked file as the "file" part to an endpoint keyed by idUser,
     * with at most two retries.
     */
    fun updateProfile() {

        if (!(progressDialog?.isShowing as Boolean)) {
            progressDialog?.show()
        }

        val url = "https://api.example/api/auth/registration/upload-photo/" + idUser

        val uploadId = UUID.randomUUID().toString()

        MultipartUploadRequest(this, uploadId, url)
                .addFileToUpload(imageUri?.path, "file")
                .addHeader("Content-Type", "application/json")
                .setMaxRetries(2)
                .setMethod("POST")
                .setDelegate(object : UploadStatusDelegate {
                    override fun onProgress(info: UploadInfo?) {

                    }

                    // Every outcome callback first hides the dialog, so the user is not left
                    // blocked once the upload ends.
                    override fun onError(info: UploadInfo?, exception: java.lang.Exception?) {
                        if (progressDialog?.isShowing as Boolean) {
                            progressDialog?.dismiss()
                        }

                        toast("Unggah avatar gagal!")
                    }

                    // Success needs a JSON body whose "status" is true. Its "data" value is saved
                    // as the avatar column of the row whose id is "1", and the screen is replaced
                    // by DomicileActivity. Any other body shows the retry toast, while a null body
                    // shows nothing.
                    override fun onCompleted(info: UploadInfo?, response: ServerResponse?) {
                        if (progressDialog?.isShowing as Boolean) {
                            progressDialog?.dismiss()
                        }
                        response?.bodyAsString?.let {
                            if (it.isJSONObject) {
                                val jsonObject = JSONObject(it)

                                if (jsonObject.booleanFor("status")) {
                                    Log.d(TAG, "imageUrl : " + jsonObject.stringFor("data"))

                                    val update = JSONObject()

                                    val primaryKey = UserTable.ID + " = ?"
                                    val primaryArg = arrayOf("1")

                                    update.put(UserTable.AVATAR, jsonObject.stringFor("data"))

                                    update.updateToDB(UserTable.TABLE_NAME, primaryKey, primaryArg)

                                    startActivity<DomicileActivity>()
                                    finish()
                                } else {
                                    toast("Terjadi kesalahan, coba ulangi lagi!")
                                }
                            } else {
                                toast("Terjadi kesalahan, coba ulangi lagi!")
                            }
                        }
                    }

                    override fun onCancelled(info: UploadInfo?) {
                        if (progressDialog?.isShowing as Boolean) {
                            progressDialog?.dismiss()
                        }

                        toast("Unggah avatar dibatalkan!")
                    }

                }).startUpload()
    }

    /**
     * The first press only sets the flag and shows a warning. A second press within five seconds
     * runs the default back handling, opens LoginActivity and finishes this screen.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            startActivity<LoginActivity>()
            finish()
            return
        }

        doubleBackToExitPressedOnce = true
        toast("Data yang sudah tersimpan tidak bisa digunakan lagi jika keluar sekarang. Jika Anda yakin tekan kembali dua kali.")

        // The wait runs on a background thread so the interface stays responsive; afterwards the
        // flag resets, and the next press warns again.
        doAsync {
            Thread.sleep(5000)

            doubleBackToExitPressedOnce = false
        }
    }
}
