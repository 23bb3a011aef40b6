package com.solnonia.drivertraq.equipment.manage

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import com.solnonia.hos.model.IAsset
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.analytics.Analytics
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetManager
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Loads the assets in the foreground user's visibility sets off the main thread, caches them and
 * pushes a name-filtered list to the view. A load starts in onResume and runs again whenever the
 * ContentObserver sees a change on the asset table URI; onPause registers that observer, onLoad
 * unregisters it and onRefresh cancels a running load. onSearch only records the key; onDestroy
 * applies it to the cached list, so both the load callbacks and the fragment's text watcher call
 * it. The remaining methods each forward to one view call, an AssetManager update or an asset
 * sync.
 */
class EquipmentListPresenter(private val equipmentView: EquipmentListContract.EquipmentListView,
                             private val contentResolver: ContentResolver,
                             private val equipmentUtil: AssetManager,
                             private val foregroundUserSession: IUserSession,
                             private val schedulerProvider: Analytics,
                             private val syncHelper: SyncRequestManager) : EquipmentListContract.EquipmentListPresenter {

    /**
     * Non-null and not disposed while a load is in flight; onResume checks it to avoid overlapping
     * loads.
     */
    private var disposable: Disposable? = null
    /**
     * Null until the first load ends; onDestroy shows nothing while it is null.
     */
    private var equipments: List<IAsset>? = null
    private var searchKey: String? = null

    /**
     * Handler() takes the looper of the thread that builds the presenter, and onChange runs there.
     */
    private val observer = object : ContentObserver(Handler()) {

        override fun onChange(selfChange: Boolean) {
            // Forwards with the asset table URI, so this path always passes the check below and
            // reloads.
            onChange(selfChange, VtProviderContract.AssetTable.HELPER.contentUri)
        }

        override fun onChange(selfChange: Boolean, uri: Uri) {
            if (uri == VtProviderContract.AssetTable.HELPER.contentUri) {
                onResume()
            }
        }
    }

    override fun onAddEquipment() {
        equipmentView.showNoEquipment()
    }

    override fun onEditEquipment(equipment: IAsset) {
        // In the fragment, showDeleteConfirmation opens the edit dialog for the asset's localId.
        equipmentView.showDeleteConfirmation(equipment)
    }

    override fun onDeleteEquipment(equipment: IAsset) {
        // In the fragment, showEditEquipment opens the delete confirmation dialog.
        equipmentView.showEditEquipment(equipment)
    }

    override fun onEquipmentSelected(equipment: IAsset) {
        equipmentUtil.updateEquipmentTime(equipment)
    }

    override fun onResume() {

        val disposable = this.disposable

        // Start a new load only when none is still running
        if (disposable == null || disposable.isDisposed) {
            equipmentView.showLoading()

            // The visibility set ids are read when the load subscribes, on the io scheduler;
            // results and errors come back on the ui scheduler, where the view can be touched.
            this.disposable = Single.fromCallable { equipmentUtil.getAssetsByVisibilitySets(foregroundUserSession.visibilitySetIds) }
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({ equipments ->
                        this.equipments = equipments
                        // Applies the current search key and shows the list, which also hides the
                        // loading view.
                        onDestroy()
                    }, {
                        // A failed read keeps the last loaded list (an empty one before the
                        // first), so loading ends instead of the error reaching RxJava's handler.
                        this.equipments = this.equipments ?: emptyList()
                        onDestroy()
                    })
        }
    }

    override fun onPause() {
        // With notifyForDescendants false, only changes notified on exactly this URI trigger the
        // observer.
        contentResolver.registerContentObserver(VtProviderContract.AssetTable.HELPER.contentUri, false, observer)
    }

    override fun onLoad() {
        contentResolver.unregisterContentObserver(observer)
    }

    override fun onRefresh() {
        disposable?.dispose()
        // Clearing the field lets the next onResume start a new load.
        disposable = null
    }

    override fun onSessionChanged(userSession: IUserSession) {
        syncHelper.syncAssets(SyncType.INCREMENTAL_SYNC, userSession)
    }

    override fun onSearch(key: String) {
        searchKey = key
    }

    override fun onDestroy() {
        val equipments = this.equipments
        if (equipments != null) {
            var filteredEquipments = equipments
            // Example: key "TR" becomes "tr", so "Trailer 5" and "Truck" match but "Van" does not;
            // a null or empty key shows every asset.
            val key = if (searchKey == null) "" else searchKey!!.lowercase()
            if (key.isNotEmpty()) {
                filteredEquipments = equipments
                    .filter { it.name.lowercase().contains(key) }
            }
            // Shown on every call, even when the filtered list is unchanged.
            equipmentView.showEquipmentList(filteredEquipments)
        }
    }
}
