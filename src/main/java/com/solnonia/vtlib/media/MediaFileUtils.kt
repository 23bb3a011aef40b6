package com.solnonia.vtlib.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Photo files: where the camera writes them, the gallery scan, and loading, scaling and turning
 * them upright.
 */
object MediaFileUtils {

    enum class MediaType { IMAGE }

    private const val PREVIEW_SIZE = 800

    /**
     * A new file Uri in the app's pictures folder for the camera to write to. Media reads the
     * file's path back from it.
     */
    @JvmStatic
    fun createMediaUri(context: Context, type: MediaType): Uri {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return Uri.fromFile(File(dir, "IMG_$stamp.jpg"))
    }

    /** Tells the media scanner about a photo the camera wrote. */
    @JvmStatic
    fun addToGallery(media: Media, context: Context) {
        val scan = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        scan.data = Uri.fromFile(File(media.absolutePath))
        context.sendBroadcast(scan)
    }

    @JvmStatic
    fun deleteFile(path: String?): Boolean = path != null && File(path).delete()

    @JvmStatic
    fun loadBitmap(media: Media): Bitmap? = rotateBitmap(BitmapFactory.decodeFile(media.absolutePath), getRotation(media))

    @JvmStatic
    fun getPreviewSize(media: Media): Int = PREVIEW_SIZE

    /** Scales the bitmap so that its longer side is at most maxSize. */
    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap?, maxSize: Int): Bitmap? {
        if (bitmap == null) return null
        val longer = Math.max(bitmap.width, bitmap.height)
        if (longer <= maxSize) return bitmap
        val scale = maxSize.toFloat() / longer
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    /** Decodes the file at no less than reqSize pixels a side, sampling down by powers of two. */
    @JvmStatic
    fun decodeSampledBitmap(path: String, reqSize: Int): Bitmap? {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        while (opts.outWidth / (sample * 2) >= reqSize && opts.outHeight / (sample * 2) >= reqSize) sample *= 2
        opts.inJustDecodeBounds = false
        opts.inSampleSize = sample
        return BitmapFactory.decodeFile(path, opts)
    }

    /** The clockwise turn, in degrees, that the photo's EXIF data asks for. */
    @JvmStatic
    fun getRotation(media: Media): Int {
        return try {
            when (ExifInterface(media.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap == null || degrees == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
