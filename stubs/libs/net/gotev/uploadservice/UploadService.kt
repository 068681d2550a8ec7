// Stand-in for Android Upload Service 3.0.x's members that the app calls; it is not served. The
// multipart upload is handed on to the served Fuel 2.3.1 (FuelManager.instance), and the delegate is
// called on Fuel's callback executor, the main thread.
package net.gotev.uploadservice

import android.content.Context
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import java.io.File

class UploadInfo(val uploadId: String)

class ServerResponse(val bodyAsString: String)

interface UploadStatusDelegate {
    fun onProgress(uploadInfo: UploadInfo?)
    fun onError(uploadInfo: UploadInfo?, exception: Exception?)
    fun onCompleted(uploadInfo: UploadInfo?, serverResponse: ServerResponse?)
    fun onCancelled(uploadInfo: UploadInfo?)
}

class MultipartUploadRequest(context: Context, private val uploadId: String, private val serverUrl: String) {
    private val files = mutableListOf<Pair<File, String>>()
    private val headers = mutableListOf<Pair<String, String>>()
    private var maxRetries = 0
    private var method = Method.POST
    private var delegate: UploadStatusDelegate? = null

    fun addFileToUpload(path: String?, parameterName: String) = apply {
        require(!path.isNullOrEmpty()) { "Please specify a file path!" }
        files += File(path) to parameterName
    }

    /** A null value sends no header; Content-Type stays the multipart one. */
    fun addHeader(name: String, value: String?) = apply {
        if (value != null && !name.equals("Content-Type", ignoreCase = true)) headers += name to value
    }

    fun setMaxRetries(maxRetries: Int) = apply { this.maxRetries = maxRetries }
    fun setMethod(method: String) = apply { this.method = Method.valueOf(method.uppercase()) }
    fun setDelegate(delegate: UploadStatusDelegate) = apply { this.delegate = delegate }

    fun startUpload(): String = uploadId.also { send(maxRetries) }

    /** Any HTTP status completes with its body; a transport failure is retried, then reported. */
    private fun send(retriesLeft: Int) {
        val request = FuelManager.instance.upload(serverUrl, method)
                .add(*files.map { (file, name) -> FileDataPart(file, name = name) }.toTypedArray())
        headers.forEach { (name, value) -> request.appendHeader(name, value) }
        request.validate { true }.response { _, _, result ->
            val (body, error) = result
            when {
                error == null -> delegate?.onCompleted(UploadInfo(uploadId), ServerResponse(String(body ?: ByteArray(0))))
                retriesLeft > 0 -> send(retriesLeft - 1)
                else -> delegate?.onError(UploadInfo(uploadId), error)
            }
        }
    }
}
