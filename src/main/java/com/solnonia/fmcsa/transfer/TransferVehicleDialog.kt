/*
 * A dialog fragment that lists the vehicles used in the driver's history over the current
 * hours-of-service cycle and passes the checked ones to FmcsaTransferDialog. onCreate takes the
 * asset table from the app component, and onResume either starts loadVehicles or, when a list is
 * already held, shows the list again. loadVehicles runs the history query on a computation thread,
 * then fills vehicles and a matching selected array, and shows the multi-choice list on the main
 * thread. The fragment is retained, so vehicles and selected outlive a configuration change. They
 * must stay the same length, because index i of selected is the check state of vehicles[i].
 */
package com.solnonia.fmcsa.transfer

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.model.impl.Asset
import com.solnonia.vtlib.provider.asset.AssetTable
import com.solnonia.vtlib.util.HistoryUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime

class TransferVehicleDialog : BaseDialogFragment() {

    private lateinit var assetDbHelper: AssetTable

    private lateinit var progressDialog: ProgressDialogFragment
    private var disposable: Disposable? = null
    private var vehicleDialog: AlertDialog? = null
    private val allVehicles = Asset().apply { name = "All Vehicles" }

    /**
     * Passed to setMultiChoiceItems as the initial check states and updated by the click listener,
     * so the choices survive when the list is rebuilt in onResume.
     */
    private var selected = BooleanArray(0)
    private var vehicles: MutableList<IAsset> = ArrayList()

    companion object {
        fun newInstance(): TransferVehicleDialog {
            val dialog = TransferVehicleDialog()
            // Retaining keeps vehicles and selected across recreation, which lets onResume show
            // the list again without a new query.
            dialog.retainInstance = true

            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assetDbHelper = appComponent.assetDbHelper
    }

    override fun onResume() {
        super.onResume()

        // An existing progress fragment is reused by tag so a recreated view does not add a second
        // one.
        progressDialog = requireFragmentManager()
            .findFragmentByTag("ProgressDialog") as ProgressDialogFragment?
            ?: ProgressDialogFragment.newInstance(
                null,
                getString(R.string.loading_retrieving_data),
                false
            )

        if (vehicles.isEmpty()) {
            loadVehicles()
        } else {
            showVehicleDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onDestroyView() {
        // Closed while its window is still attached; onResume shows it again from the kept data.
        vehicleDialog?.dismiss()
        if (retainInstance) {
            // Keep a retained dialog from being dismissed when its view is destroyed
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    private fun showVehicleDialog() {
        val names = vehicles.map { it.name }.toTypedArray()

        val dlgBuilder = AlertDialog.Builder(requireContext(), R.style.AppBaseTheme_Dialog_HosRecap)
            .setTitle(getString(R.string.transfer_select_vehicle_title))
            .setMultiChoiceItems(names, selected) { di, i, z ->
                // Index 0 is the "all vehicles" entry: check or uncheck every item
                if (names.size > 1 && i == 0) {
                    (di as AlertDialog).listView.apply {
                        (0 until this.count).forEach {
                            setItemChecked(it, z)
                            selected[it] = z
                        }
                    }
                } else {
                    selected[i] = z
                }
            }
            .setPositiveButton(getString(R.string.proceed)) { _, _ ->
                if (!selected.any { it }) {
                    val errorMessage = appContext.getString(R.string.error_select_vehicle_first)
                    ErrorMessageDialog.newInstance(errorMessage).show(requireFragmentManager(), null)
                } else {
                    openTransferDialog()
                }
            }
            .setNeutralButton(getString(R.string.cancel)) { _, _ ->
                dismiss()
            }
            .setCancelable(false)

        // Any earlier list window is closed before the new one is made, so at most one is shown.
        vehicleDialog?.dismiss()
        vehicleDialog = dlgBuilder.create().apply { show() }
    }

    private fun loadVehicles() {
        // Guards against a second query when onResume runs again before the first one finishes.
        if (disposable != null && !disposable!!.isDisposed) {
            return  // a query is already ongoing
        }

        disposable = Single.fromCallable<Boolean> {
            val instant = DateTime.now()
            val cycleDays = hosAlgorithm.getDailyAt(instant).getDriveLimitsFor(hosAlgorithm.country).cycleDays
            // The window covers cycleDays days including today. With 8 cycle days and now at
            // 10:00, it covers 7 whole days plus today up to 10:00.
            val beginTime = instant.withTimeAtStartOfDay().minusDays(cycleDays.days - 1)
            val history = hosAlgorithm.history

            val historyInCycle = HistoryUtils.getHistoryInRange(history, beginTime, instant)
            // vehicles and selected are replaced on the background thread; the main-thread
            // callbacks after observeOn read them only when the callable has returned.
            vehicles = collectAssets(historyInCycle).toMutableList()

            // With more than one vehicle, put an option to select all vehicles first
            if (vehicles.size > 1)
                vehicles.add(0, allVehicles)

            selected = BooleanArray(vehicles.size)
            return@fromCallable true
        }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The progress dialog appears when the subscription starts, before the query runs.
                progressDialog.showDialog(fragmentManager)
            }
            .doOnSuccess {
                // No vehicles were found in the current cycle
                if (vehicles.isEmpty()) {
                    val errorMessage = appContext.getString(R.string.error_select_vehicle_first)
                    // A dialog fragment cannot be shown while this fragment is detached or not
                    // resumed, so a Toast reports the message instead.
                    if (activity == null || !isResumed)
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show()
                    else
                        ErrorMessageDialog.newInstance(errorMessage).show(requireFragmentManager(), null)
                    dismiss()
                    return@doOnSuccess
                }

                showVehicleDialog()
            }
            .doFinally {
                // Runs after both success and error. State loss is allowed because this may run
                // after the state has been saved.
                progressDialog.dismissAllowingStateLoss()
            }
            .subscribe({}, { e ->
                Toast.makeText(appContext, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
                dismissAllowingStateLoss()
            })
    }

    private fun collectAssets(list: List<IDriverHistory>): Set<IAsset> {
        // Each history entry is resolved through findById, and ids with no asset are dropped. The
        // LinkedHashSet removes repeats and keeps first-seen order: ids [5, 7, 5] give the assets
        // for 5 and 7.
        val tmp = list
            .map { assetDbHelper.findById(it.vehicleAssetId) as IAsset? }
            .filter { it != null }
            .map { it!! }

        return LinkedHashSet(tmp)
    }

    private fun openTransferDialog() {
        // Keeps only the checked real vehicles; the "All Vehicles" row is never passed on, even
        // when it is checked.
        val selected = selected.mapIndexed { i, v ->
            if (v && vehicles[i] != allVehicles) vehicles[i] else null
        }.filterNotNull().toSet()
        val dialog = FmcsaTransferDialog.newInstance()

        dialog.selectedVehicles = selected
        dialog.show(requireFragmentManager(), "SelectVehicleToTransferDialog")

        // This list dialog closes once the transfer dialog has been shown.
        dismiss()
    }
}
