package com.solnonia.vtlib.parsers

import android.accounts.Account
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log

import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.network.OkHttpHelper
import com.solnonia.vtlib.provider.dvirform.MediaProvider

import java.io.File
import java.io.FileOutputStream

/**
 * Media named in the backend's JSON: the local media row for a server media id, and the download
 * of its file from the media path (GET mediaPath/{server id}) when the file is not here yet.
 */
class ParserUtils(private val mediaPath: String, private val okHttpHelper: OkHttpHelper) {

    /**
     * The stored media with this server id, or a new one (not stored) whose file goes into the
     * media folder under the given file name.
     */
    fun createMedia(mediaDbHelper: MediaProvider, mediaId: Long, filename: String): Media {
        mediaDbHelper.findByRemoteId(mediaId)?.let { return it }
        return Media().apply {
            remoteId = mediaId
            absolutePath = File(mediaDir, filename).absolutePath
        }
    }

    /**
     * Fetches the media's image and writes it to its absolute path in the given format. Media
     * whose file exists, or that has no server id, is left alone.
     */
    @JvmOverloads
    fun downloadMedia(media: Media, account: Account, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) {
        val file = File(media.absolutePath)
        if (media.remoteId <= 0 || file.exists()) return
        val response = okHttpHelper.execute(okHttpHelper.newGet(account, "$mediaPath/${media.remoteId}", null))
        response.use {
            val body = it.body()
            if (!it.isSuccessful || body == null) {
                Log.e(TAG, "Error downloading media ${media.remoteId}: ${it.code()}")
                return
            }
            val bitmap = BitmapFactory.decodeStream(body.byteStream()) ?: return
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { out -> bitmap.compress(format, 100, out) }
        }
    }

    companion object {
        private const val TAG = "ParserUtils"
        private val mediaDir: File
            get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SolnoNia" + File.separator + "Media")
    }
}
