/*
 * Describes a stored attachment and creates it either fresh, with a random hex identifier and the
 * current time, or from JSON through Gson. The companion finds the attachments folder under the
 * app data directory and creates it when needed. It also decodes image bytes into a bitmap,
 * downsampled toward 1920 pixels and turned upright from its EXIF orientation. Instances pass
 * their bytes to the context's sharing-file helper under their own file name.
 */
package tech.lorvovio.android.id_guard.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.time.Instant
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.android.id_guard.utils.makeSharingFile

class AttachmentInfo private constructor(
    val identifier: String,
    val name: String,
    val mime: String,
    var fileName: String,
    var width: Int,
    var height: Int,
    var orientation: Int
) {
    var addTime: Long = 0
    var fileSize = 0

    val isBackupPasswordFile: Boolean
        get() = mime == BackupPasswordFiles.backupPasswordFileMime

    val isMasterPasswordFile: Boolean
        get() = mime == "application/x-master-password-key"

    val isLogoAttachment: Boolean
        get() = name == logoAttachmentName

    /**
     * Backup and master password key files are shared as generic binary data instead of under
     * their own custom MIME types.
     */
    val sharingMime: String
        get() = if (isBackupPasswordFile || isMasterPasswordFile) {
            "application/octet-stream"
        } else {
            mime
        }

    companion object {
        private val logTag = AttachmentInfo::class.java.simpleName

        private const val logoAttachmentName = "LOGO"

        /**
         * Each read rebuilds the path and calls ensureDirectory, so the folder exists afterwards
         * unless mkdirs fails, which is only logged.
         */
        val attachmentsDirectory: File
            get() {
                val path = IdGuardApplication.context.applicationInfo.dataDir + "/attachments/"
                val folder = File(path)
                ensureDirectory(folder)
                return folder
            }

        /**
         * Width, height and orientation start at zero, and addTime is set to the current epoch
         * second.
         */
        fun make(name: String, mime: String, fileName: String): AttachmentInfo {
            val identifier = CipherUtil.makeUUID().hexString
            return AttachmentInfo(identifier, name, mime, makeFileName(fileName, mime), 0, 0, 0)
                .also { it.addTime = Instant.now().epochSecond }
        }

        fun makeLogoAttachment(mime: String): AttachmentInfo {
            return make(logoAttachmentName, mime, logoAttachmentName)
        }

        /**
         * Any Throwable from Gson, such as one from malformed JSON, yields null instead of
         * propagating.
         */
        fun make(json: String): AttachmentInfo? {
            return try {
                Gson().fromJson(json, AttachmentInfo::class.java)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * An empty name falls back to the MIME type's extension, so "image/png" gives
         * "attachment.png", and an unknown type gives plain "attachment".
         */
        private fun makeFileName(fileName: String, mime: String): String {
            return when {
                fileName.isNotEmpty() -> fileName
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) != null ->
                    "attachment." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                else -> "attachment"
            }
        }

        private fun ensureDirectory(directory: File) {
            if (directory.exists()) {
                return
            }

            if (!directory.mkdirs()) {
                Log.e(logTag, "Failed to make directory " + directory.path)
            }
        }

        /**
         * Doubles the factor while both scaled sides still exceed the request. For example,
         * 4000x3000 against 1920 gives 2, because at 2 the height of 1500 no longer exceeds 1920.
         * A 1000x5000 image stays at 1 because its width is already below the limit.
         */
        private fun calculateInSampleSize(
            width: Int, height: Int, reqWidth: Int, reqHeight: Int
        ): Int {
            var inSampleSize = 1

            while (width / inSampleSize > reqWidth && height / inSampleSize > reqHeight) {
                inSampleSize = inSampleSize shl 1
            }

            Log.d(logTag, "sample size " + inSampleSize + " from " + width + " " + height)

            return inSampleSize
        }

        /**
         * Only the 90, 180 and 270 orientations rotate. Every other value, including the mirrored
         * ones, gives angle 0, and the bitmap still passes through createBitmap.
         */
        private fun rotateImage(bitmap: Bitmap, stream: InputStream): Bitmap {
            val orientation = ExifInterface(stream)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationAngle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                else -> 0F
            }
            val matrix = Matrix().apply {
                postRotate(rotationAngle)
            }

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * The first pass reads only the bounds, so the sample size is chosen before any pixels are
         * allocated.
         */
        fun makeImage(data: ByteArray): Bitmap? {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeByteArray(data, 0, data.size, options)

            options.inSampleSize = calculateInSampleSize(
                options.outWidth, options.outHeight, 1920, 1920
            )
            options.inJustDecodeBounds = false

            // This is null when the bytes are not a decodable image, and the function then returns
            // null.
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)

            var result: Bitmap? = null

            return bitmap?.let {
                // EXIF orientation is read from a separate stream over the original bytes, and use
                // closes that stream afterwards.
                ByteArrayInputStream(data).use { stream ->
                    result = rotateImage(it, stream)
                }

                return result
            }
        }
    }

    /**
     * Delegates to the context extension, naming the output with this attachment's fileName.
     */
    fun makeSharingFile(data: ByteArray): File {
        return IdGuardApplication.context.makeSharingFile(fileName, data)
    }
}
