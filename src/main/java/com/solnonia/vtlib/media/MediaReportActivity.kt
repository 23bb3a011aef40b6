/*
 * The screen keeps one MediaMessage as its whole state, taken from the saved state first, else
 * from the launching intent, else a new empty one. It is saved again in onSaveInstanceState, so
 * removals survive recreation. Taps change mediaMessage.mediaList in place, and showMedia redraws
 * the list from it. The comments are copied from the text field only when Save is pressed.
 */
package com.solnonia.vtlib.media

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.solnonia.vtlib.R

/**
 * Shows an item's comments and photos (the [MediaMessage] under "mediaMessage"). The driver edits
 * the comments and removes photos with a tap; Save returns the message with RESULT_OK.
 */
class MediaReportActivity : AppCompatActivity() {

    private lateinit var mediaMessage: MediaMessage
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_report)
        // A missing extra gives an empty message instead of a crash.
        mediaMessage = (savedInstanceState?.getSerializable(EXTRA_MEDIA_MESSAGE)
                ?: intent.getSerializableExtra(EXTRA_MEDIA_MESSAGE)) as MediaMessage? ?: MediaMessage()

        findViewById<TextView>(R.id.mediaReportItemNameTv)!!.text = mediaMessage.itemName
        val comments = findViewById<EditText>(R.id.mediaReportCommentsEt)!!
        comments.setText(mediaMessage.comments)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = findViewById<ListView>(R.id.mediaReportPhotoList)!!
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val removed = mediaMessage.mediaList.removeAt(position)
            mediaMessage.removedMedia.add(removed)
            showMedia()
        }
        showMedia()

        findViewById<View>(R.id.mediaReportSaveBtn)!!.setOnClickListener {
            mediaMessage.setComments(comments.text.toString())
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MEDIA_MESSAGE, mediaMessage))
            finish()
        }
    }

    private fun showMedia() {
        adapter.clear()
        adapter.addAll(mediaMessage.mediaList.map { it.fileName })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_MEDIA_MESSAGE, mediaMessage)
    }

    companion object {
        private const val EXTRA_MEDIA_MESSAGE = "mediaMessage"
    }
}
