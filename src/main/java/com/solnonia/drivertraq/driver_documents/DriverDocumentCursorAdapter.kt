/*
 * Binds driver daily document rows from a cursor into either a list or a grid layout. Each row
 * shows a thumbnail, a type name or reference number, a date, and edit and delete buttons.
 * bindView reads the document from the cursor, looks up its driver daily for a fallback date, and
 * asks loadImage for the first media's thumbnail. Thumbnails load in the background and come back
 * through onThumbnailLoaded, which caches them by media localId and applies them only if the
 * ImageView still carries that id as its tag. listMode selects the layout, the view type and the
 * striped background together.
 */
package com.solnonia.drivertraq.driver_documents

import com.solnonia.hos.model.IDriverDaily
import android.content.Context
import android.database.Cursor
import android.database.StaleDataException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.util.LongSparseArray
import android.support.v4.widget.CursorAdapter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solnonia.vtlib.R
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.media.Media
import com.solnonia.vtlib.model.impl.DriverDailyDocument
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper
import com.solnonia.vtlib.util.ThumbnailLoadTask
import org.joda.time.DateTime

class DriverDocumentCursorAdapter(
    context: Context,
    c: Cursor?,
    private val driverDailyDbHelper: DriverDailyAdapter,
    private val driverDailyDocumentDbHelper: DriverDailyDocumentDbHelper,
    private val showDescription: Boolean,
    private val devicePrefs: VtDevicePreferences
) : CursorAdapter(context, c, 0), ThumbnailLoadTask.OnThumbnailLoadedListener {

    private val listRowViewType = 0
    /**
     * getItemViewType follows listMode, so separate view types keep ListView from recycling a
     * list-layout row into grid mode or the reverse.
     */
    private val gridRowViewType = 1
    private val bitmapCache = LongSparseArray<Bitmap>()
    /**
     * Indexed by cursor position % 2, so position 4 gets the even-row drawable and position 5 the
     * odd one.
     */
    private val rowBackgrounds = intArrayOf(R.drawable.list_view_even_row, R.drawable.list_view_odd_row)
    private val TAG = DriverDocumentCursorAdapter::class.java.simpleName

    var listMode = false
    private var listener: OnDocumentActionListener? = null

    interface OnDocumentActionListener {
        fun onEditClicked(documentId: Long)
        fun onDeleteClicked(document: DriverDailyDocument)
    }

    fun setListener(listener: OnDocumentActionListener) {
        this.listener = listener
    }

    override fun bindView(row: View, context: Context, cursor: Cursor) {

        val viewHolder: Holder

        // The Holder is built once per row and kept in the row's tag, so rebinding a recycled row
        // skips the findViewById lookups.
        if (row.tag == null) {
            viewHolder = Holder(row)
        } else {
            viewHolder = row.getTag() as Holder
        }
        row.tag = viewHolder

        if (listMode) {
            row.setBackgroundResource(rowBackgrounds[cursor.position % 2])
        }

        val doc = driverDailyDocumentDbHelper.readDocument(cursor)
        val driverDaily = driverDailyDbHelper.findById(doc.driverDailyId) as IDriverDaily?

        if (doc.media.isEmpty()) {
            val icon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_no_image)
            // Clearing the tag makes any still-running load for the row's previous media fail the
            // tag check in onThumbnailLoaded, so that load cannot overwrite this placeholder.
            viewHolder.thumbnail.setTag(R.id.documentImageIV, null)
            viewHolder.thumbnail.setImageBitmap(icon)
        } else {
            loadImage(doc.media[0], viewHolder.thumbnail)
        }

        viewHolder.documentType.text =
            if (showDescription) doc.referenceNumber
            else doc.documentType.getDisplayName(context)

        // A dateTime equal to the epoch instant DateTime(0) counts as unset, and the driver
        // daily's date is shown instead. If no driver daily is found, the text is null and the
        // view shows nothing.
        viewHolder.documentDate.text =
            if (doc.dateTime == DateTime(0)) driverDaily?.date?.toString("MMM dd, yyyy") else doc.dateTime.toString("MMM dd, yyyy")

        // Listeners are replaced on every bind, so a recycled row acts on the document it now
        // shows. Edit passes the localId, and delete passes the whole document.
        viewHolder.editButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onEditClicked(doc.localId)
            }
        })

        viewHolder.deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onDeleteClicked(doc)
            }
        })
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view: View

        if (listMode) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.drivertraq_document_list_row, parent, false)
        } else {
            view = LayoutInflater.from(context)
                .inflate(R.layout.drivertraq_document_grid_row, parent, false)
        }

        return view
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (listMode) listRowViewType else gridRowViewType
    }

    /**
     * A StaleDataException from the cursor is logged and yields -1 instead of crashing. It is sent
     * to AppLogger only when debug mode is on.
     */
    override fun getItemId(position: Int): Long {
        var id: Long

        try {
            id = super.getItemId(position)
        } catch (e: StaleDataException) {

            val msg = "Unable to retrieve item id on position: $position"

            Log.e(TAG, msg, e)

            if (devicePrefs.isDebugMode) {
                AppLogger.log(TAG, msg)
                AppLogger.report(e)
            }

            id = -1
        }

        return id
    }

    /**
     * Both row layouts must contain all five ids, because the same Holder serves list rows and
     * grid rows.
     */
    private inner class Holder(row: View) {
        val thumbnail: ImageView = row.findViewById(R.id.documentImageIV)
        val documentType: TextView = row.findViewById(R.id.documentTypeTV)
        val documentDate: TextView = row.findViewById(R.id.documenteDateTV)
        val editButton: View = row.findViewById(R.id.documentActionEditBtn)
        val deleteButton: View = row.findViewById(R.id.documentActionDeleteBtn)
    }

    private fun loadImage(media: Media, imageView: ImageView) {

        // Bitmaps are cached by media localId. A cache miss loads the thumbnail in the background
        // and delivers it through onThumbnailLoaded.
        imageView.setTag(R.id.documentImageIV, media.localId)
        // A cache hit sets the bitmap at once. A miss starts a ThumbnailLoadTask keyed by the
        // media localId.
        if (bitmapCache.get(media.localId) == null) {
            val task = ThumbnailLoadTask(media, imageView)
            task.execute(media.localId)
            task.callback = this
        } else {
            imageView.setImageBitmap(bitmapCache.get(media.localId))
        }
    }

    override fun onThumbnailLoaded(bitmap: Bitmap?, media: Media, imageView: ImageView) {
        // Only the first bitmap loaded for a media localId is kept, and a null bitmap is never
        // cached.
        if (bitmap != null && bitmapCache.get(media.localId) == null) {
            bitmapCache.put(media.localId, bitmap)
        }

        // If the row was rebound in the meantime, for example from media 7 to media 9, the tag now
        // reads 9. Media 7's bitmap then stays cached but is not shown in this row.
        if (imageView.getTag(R.id.documentImageIV) == media.localId) {
            imageView.setImageBitmap(bitmapCache.get(media.localId))
        }
    }
}
