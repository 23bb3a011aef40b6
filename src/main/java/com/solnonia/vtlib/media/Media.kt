/*
 * Holds a media file's path with a reference id and a photo or video type.
 */
package com.solnonia.vtlib.media

import android.net.Uri

import com.solnonia.vtlib.model.impl.Model

@Suppress("unused")
class Media() : Model() {

    var modelReferenceId: Long = 0
    private var type: VtMediaType = VtMediaType.PHOTO

    lateinit var absolutePath: String

    /**
     * Text after the last slash: "/dcim/a.jpg" gives "a.jpg"; with no slash, -1 + 1 = 0 returns
     * the whole path.
     */
    val fileName: String get() = absolutePath.substring(absolutePath.lastIndexOf("/") + 1)

    constructor(modelReferenceId: Long, mediaUri: Uri, type: VtMediaType) : this() {
        this.modelReferenceId = modelReferenceId
        this.absolutePath = mediaUri.path!!
        this.type = type
    }

    constructor(mediaUri: Uri) : this() {
        this.absolutePath = mediaUri.path!!
    }

    enum class VtMediaType { PHOTO, VIDEO }
}
