/*
 * Lists the current user's driver documents, or only fuel receipts, in a grid that can switch to a
 * one-column list, and handles adding a document by camera and deleting one after confirmation. A
 * CursorLoader queries the document content provider and hands each cursor to
 * DriverDocumentCursorAdapter, which reports edit and delete taps back to this fragment. Adding
 * checks camera permission, creates a target file URI in mediaUri, launches the camera and on
 * success opens AddOrEditDocumentActivity with that URI. Deleting goes through a ConfirmDialog
 * whose result marks the row's rest state DELETING, which the loader's selection excludes. Pausing
 * requests an incremental sync of the documents.
 */
package com.solnonia.drivertraq.driver_documents

import com.solnonia.vtlib.util.VtFileUtils
import java.io.File
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.driver_documents.addoredit.AddOrEditDocumentActivity
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.media.MediaFileUtils
import com.solnonia.vtlib.model.impl.DocumentType
import com.solnonia.vtlib.model.impl.DriverDailyDocument
import com.solnonia.vtlib.permissions.Permission
import com.solnonia.vtlib.permissions.PermissionCallback
import com.solnonia.vtlib.permissions.PermissionHelper
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.BaseUserFragment

/**
 * Serves as loader callbacks, click listener, adapter action listener and permission callback at
 * once, so the request codes below are what tell the incoming results apart.
 */
class DriverDocumentFragment : BaseUserFragment(), LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        DriverDocumentCursorAdapter.OnDocumentActionListener, PermissionCallback {

    private val TAG = DriverDocumentFragment::class.java.simpleName
    private val ARG_DAILY_DOCUMENT = "ARG_DAILY_DOCUMENT"
    private val ARG_MEDIA_URI = "ARG_MEDIA_URI"
    private val LOADER_ID = 1
    private val DELETE_REQUEST_CODE = 1
    private val STORAGE_REQUEST_CODE = 2
    private val CAMERA_REQUEST_CODE = 3
    /**
     * Stays 0, unlike STORAGE_REQUEST_CODE (2), so onPermissionsGranted can tell a camera grant
     * from a storage grant.
     */
    private var cameraPermissionRequestCode = 0

    /**
     * Read from the arguments in onCreate; it chooses the query filter in onCreateLoader and the
     * labels and toasts.
     */
    private var isFuelReceipt: Boolean = false
    private lateinit var gridView: GridView
    private lateinit var listViewHeader: LinearLayout
    private lateinit var documentCursorAdapter: DriverDocumentCursorAdapter
    /**
     * URI of the file created for the camera photo; it is saved in onSaveInstanceState and
     * restored in onCreate so the camera result can still find it after the activity is recreated.
     */
    private var mediaUri: Uri? = null
    private lateinit var permissionHelper: PermissionHelper
    private lateinit var driverDailyDbHelper: DriverDailyAdapter
    private lateinit var driverDailyDocumentDbHelper: DriverDailyDocumentDbHelper
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var changeViewBtn: Button

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Keeps this fragment instance across configuration changes. The helpers must be set here
        // because onCreate passes them to the adapter.
        retainInstance = true
        driverDailyDbHelper = appComponent.driverDailyDbHelper
        driverDailyDocumentDbHelper = appComponent.driverDailyDocumentDbHelper
        syncHelper = appComponent.syncHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            mediaUri = savedInstanceState.getParcelable(ARG_MEDIA_URI)
        }
        val arguments = arguments
        if (arguments != null) {
            // The key must match the one written in newInstance; without arguments the fragment
            // shows general documents.
            isFuelReceipt = arguments.getBoolean("ARG_IS_FUEL_RECEIPT", false)
        }

        // The adapter starts with no cursor; onLoadFinished supplies one.
        documentCursorAdapter = DriverDocumentCursorAdapter(requireContext(),
                null, driverDailyDbHelper, driverDailyDocumentDbHelper, isFuelReceipt,
                appComponent.devicePrefs)

        permissionHelper = PermissionHelper(activity as Activity)
        // Asked up front; if granted, onPermissionsGranted refreshes the adapter.
        requestStoragePermission()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_driver_document,
                container, false)

        val firstColumnHeaderLabelTv = rootView.findViewById(R.id.firstColumnHeaderLabelTv) as TextView
        firstColumnHeaderLabelTv.text = appContext.getString(if (isFuelReceipt) R.string.dd_reference_number else R.string.dd_document_details)

        listViewHeader = rootView.findViewById(R.id.listViewHeaderLL) as LinearLayout
        gridView = rootView.findViewById(android.R.id.list) as GridView
        gridView.emptyView = rootView.findViewById(android.R.id.empty)
        gridView.adapter = documentCursorAdapter
        initLoader()
        changeViewBtn = rootView.findViewById(R.id.changeViewBtn) as Button
        val addBtn = rootView.findViewById(R.id.addDriverDocumentBtn) as Button

        documentCursorAdapter.setListener(this)
        addBtn.setOnClickListener(this)
        // Flips between list and grid, redraws the items, asks again for storage permission when
        // entering grid mode and then updates the layout.
        changeViewBtn.setOnClickListener {
            documentCursorAdapter.listMode = !documentCursorAdapter.listMode
            documentCursorAdapter.notifyDataSetChanged()
            if (!documentCursorAdapter.listMode) requestStoragePermission()
            updateLayoutForViewMode()
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        updateLayoutForViewMode()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_MEDIA_URI, mediaUri)
    }

    /**
     * Called from onResume and from the toggle, so the layout always follows the adapter's
     * listMode.
     */
    private fun updateLayoutForViewMode() {
        if (documentCursorAdapter.listMode) {
            listViewHeader.visibility = View.VISIBLE
            gridView.setPadding(0, 0, 0, 0)
            gridView.verticalSpacing = 0
            gridView.numColumns = 1
            changeViewBtn.text = appContext.resources.getString(R.string.dd_grid_view)
        } else {
            val padding = appContext.resources.getDimensionPixelSize(R.dimen.screen_edge_margins)
            val screenWidthDp = appContext.resources.configuration.screenWidthDp
            listViewHeader.visibility = View.GONE
            gridView.setPadding(padding, 0, padding, 0)
            gridView.verticalSpacing = padding
            // For example, a width of 600dp gives 2 columns and 1024dp gives 3. Exactly 800dp
            // still gives 2.
            gridView.numColumns = if (screenWidthDp > 800) 3 else 2
            changeViewBtn.text = appContext.resources.getString(R.string.dd_list_view)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The ConfirmDialog reports here through setTargetFragment. The document is read back
        // under the same key that onDeleteClicked put it in the dialog arguments.
        if (requestCode == DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val document = data?.getSerializableExtra(ARG_DAILY_DOCUMENT) as DriverDailyDocument

                // Change the rest state to mark this item for deletion
                document.restState = RestState.DELETING
                // The row is not removed here. It only leaves the list because onCreateLoader
                // excludes rows whose rest state is DELETING.
                driverDailyDocumentDbHelper.updateRestState(document)

                val message = appContext.getString(if (isFuelReceipt) R.string.fuel_receipt_deleted else R.string.document_deleted)
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // RESULT_OK sends the captured file to the editor, a cancel shows a toast, and any
            // other result code is reported as a failed capture.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val intent = Intent(activity, AddOrEditDocumentActivity::class.java)
                    intent.putExtra("EXTRA_MEDIA_URI", mediaUri)
                    intent.putExtra("EXTRA_IS_FUEL_RECEIPT", isFuelReceipt)
                    startActivity(intent)
                }
                Activity.RESULT_CANCELED -> {
                    val message = appContext.getString(if (isFuelReceipt) R.string.add_new_fuel_receipt_canceled else R.string.add_new_document_canceled)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
                else -> Toast.makeText(activity, appContext.getString(R.string.error_image_capture_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // With camera permission the camera opens at once; otherwise it opens from
            // onPermissionsGranted after the grant.
            R.id.addDriverDocumentBtn -> if (PermissionHelper.hasPermission(appContext, Permission.Camera)) {
                launchCamera()
            } else {
                permissionHelper.requestPermissions(arrayOf(Permission.Camera), cameraPermissionRequestCode, this)
            }
        }
    }

    /**
     * An already started loader is restarted so it runs the query again, for example when the
     * retained fragment builds a new view. Otherwise the loader is created or reattached.
     */
    private fun initLoader() {
        val loader = loaderManager.getLoader<Cursor>(LOADER_ID)
        if (loader != null && loader.isStarted) {
            loaderManager.restartLoader(LOADER_ID, null, this)
        } else {
            loaderManager.initLoader(LOADER_ID, null, this)
        }
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        if (id != LOADER_ID) {
            throw IllegalArgumentException("No loader found for Id: $id")
        }

        // For fuel receipts the filter is: user matches, rest state not DELETING, and type
        // FUEL_RECEIPT. Otherwise it keeps every type except PDF and FUEL_RECEIPT. The two ?
        // placeholders are filled in order by selectionArgs.
        val selection = VtProviderContract.CommonColumns.NAMES.userId + "=? AND " +
                VtProviderContract.CommonColumns.NAMES.restState + "!=?" +
                if (isFuelReceipt) " AND document_type=='${DocumentType.FUEL_RECEIPT.name}'" else " AND document_type NOT IN ('${DocumentType.PDF.name}', '${DocumentType.FUEL_RECEIPT.name}')"

        val selectionArgs = arrayOf(userServerId.toString(), RestState.DELETING.name)

        // All columns are loaded, newest first by date_time.
        return CursorLoader(appContext, VtProviderContract.DriverDailyDocumentTable.HELPER.getContentUri(),
                null, selection, selectionArgs, "date_time DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        documentCursorAdapter.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor so it holds no reference to a cursor the loader is about to
        // invalidate.
        documentCursorAdapter.swapCursor(null)
    }

    override fun onEditClicked(documentId: Long) {
        val intent = Intent(activity, AddOrEditDocumentActivity::class.java)
        intent.putExtra("EXTRA_DAILY_DOCUMENT_ID", documentId)
        intent.putExtra("EXTRA_IS_FUEL_RECEIPT", isFuelReceipt)
        startActivity(intent)
    }

    /**
     * The document goes into the dialog arguments so it can be recovered in onActivityResult after
     * confirmation.
     */
    override fun onDeleteClicked(driverDailyDocument: DriverDailyDocument) {
        val args = Bundle()
        args.putSerializable(ARG_DAILY_DOCUMENT, driverDailyDocument)

        val confirmDeleteMsgFormat = R.string.confirm_delete_document_format
        // The format string receives the document type, so the prompt names what is being deleted.
        val text = getString(confirmDeleteMsgFormat).format(driverDailyDocument.documentType)

        val d = ConfirmDialog.newInstance(
                text,
                null,
                getString(R.string.yes),
                getString(R.string.no),
                args)

        // Makes the dialog's result arrive in this fragment's onActivityResult with
        // DELETE_REQUEST_CODE.
        d.setTargetFragment(this, DELETE_REQUEST_CODE)
        d.show(requireFragmentManager(), "ConfirmDeleteDocumentDialog")
    }

    /**
     * Shows a permission request dialog if the [Permission.Storage] permission is not currently granted
     */
    private fun requestStoragePermission() {
        if (!PermissionHelper.hasPermission(appContext, Permission.Storage)) {
            permissionHelper.requestPermissions(arrayOf(Permission.Storage), STORAGE_REQUEST_CODE, this)
        }
    }

    private fun launchCamera() {
        // Each launch creates a new file URI and replaces the previous one; onActivityResult uses
        // whichever was set last.
        mediaUri = MediaFileUtils.createMediaUri(appContext, MediaFileUtils.MediaType.IMAGE)
        appContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://${Environment.getExternalStorageDirectory().path}/temporary")))

        try {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera app gets the file through the FileProvider; mediaUri keeps the file path.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, VtFileUtils.getFileUri(appContext, File(mediaUri!!.path!!)))
            // Lets the receiving camera app access the URI passed in EXTRA_OUTPUT.
            cameraIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            val message = appContext.getString(R.string.error_no_camera_application_installed)
            ErrorMessageDialog.newInstance(message).show(requireFragmentManager(), "ActivityNotFoundError")
            Log.e(TAG, message, e)
        }
    }

    /**
     * A denial changes nothing; the add button will simply ask again next time.
     */
    override fun onPermissionsDenied(requestCode: Int, vtPermissions: List<Permission>) {}

    override fun onPermissionsGranted(requestCode: Int, vtPermissions: List<Permission>) {
        if (requestCode == cameraPermissionRequestCode) {
            launchCamera()
        } else if (requestCode == STORAGE_REQUEST_CODE) {
            documentCursorAdapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so local changes such as DELETING marks go to a sync request when
        // the user leaves the screen.
        syncHelper.syncDriverDailyDocument(SyncType.INCREMENTAL_SYNC, userSession)
    }

    companion object {
        /**
         * Builds the fragment with the flag that onCreate reads back under the same key.
         */
        fun newInstance(isFuelReceipt: Boolean): DriverDocumentFragment {
            val frag = DriverDocumentFragment()
            val args = Bundle()
            args.putBoolean("ARG_IS_FUEL_RECEIPT", isFuelReceipt)
            frag.arguments = args
            return frag
        }
    }
}
