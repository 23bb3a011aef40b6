/*
 * Hosts the equipment list screen: a list backed by EquipmentAdapter, a search field, an add
 * button and loading and empty views, all driven by the injected presenter. User actions and
 * lifecycle callbacks are forwarded to the presenter, which calls back into the show methods to
 * update views or open dialogs. By behaviour: onStart starts a load, onResume registers the asset
 * observer, onPause unregisters it and requests an incremental sync, and onDestroy cancels a
 * running load. Results from the delete confirmation return through onActivityResult by
 * target-fragment request code.
 */
package com.solnonia.drivertraq.equipment.manage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentDialog
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.UserPermission
import com.solnonia.vtlib.R
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.util.BaseFragment
import javax.inject.Inject

class EquipmentFragment : BaseFragment(), TextWatcher, View.OnClickListener, EquipmentAdapter.EquipmentListener, EquipmentListContract.EquipmentListView {

    /**
     * onActivityResult acts only on deleteRequestCode, so a result sent with this code is ignored.
     */
    private val createRequestCode = 1
    private var deleteRequestCode = 0

    private lateinit var emptyView: TextView
    private lateinit var loadingEquipment: LinearLayout
    /**
     * With retainInstance the same fragment object, and so this adapter and its list, is
     * reattached to each newly built view.
     */
    private var adapter: EquipmentAdapter? = null
    private val equipmentKey = "equipment"

    @Inject lateinit var equipmentPresenter: EquipmentListContract.EquipmentListPresenter

    override fun injectComponent(appComponent: AppComponent) {
        // Fills equipmentPresenter with this fragment as its view; no presenter call can work
        // before this has run.
        appComponent.equipmentComponentBuilder().equipmentView(this).build().inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        retainInstance = true
        val rootView = inflater.inflate(R.layout.fragment_equipment, container, false)

        emptyView = rootView.findViewById(android.R.id.empty)
        loadingEquipment = rootView.findViewById(R.id.loadingEquipment)

        if (adapter == null) {
            // Starts empty; the rows arrive later through showEquipmentList.
            adapter = EquipmentAdapter(requireContext(), userId, appComponent.userUtils, ArrayList())
        }
        listAdapter = adapter
        // The listener is set again on every view build, so row clicks always reach this instance.
        adapter?.listener = this

        val addNewEquipmentButton = rootView.findViewById<Button>(R.id.addNewEquipmentBtn)

        // Either add permission is enough; a hidden button also gets no click listener.
        if (appComponent.userUtils.hasAnyPermission(userId, UserPermission.PERM_ADD_VEHICLE, UserPermission.PERM_ADD_TRAILER)) {
            addNewEquipmentButton.setOnClickListener(this)
        } else {
            addNewEquipmentButton.visibility = View.INVISIBLE
        }

        rootView.findViewById<EditText>(R.id.searchEquipmentET).addTextChangedListener(this)

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK) {
            // The asset comes back from the "equipment" extra that showEditEquipment put in the
            // dialog bundle; a missing extra makes this cast fail.
            equipmentPresenter.onEquipmentSelected(data?.getSerializableExtra(equipmentKey) as IAsset)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registers the asset table observer, so while resumed any change to it reloads the list.
        equipmentPresenter.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Starts the asset load, unless one is already running.
        equipmentPresenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the observer first, then asks for an incremental asset sync for the current
        // session.
        equipmentPresenter.onLoad()
        equipmentPresenter.onSessionChanged(userSession)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes any pending load so its callback does not update views after destruction.
        equipmentPresenter.onRefresh()
    }

    override fun showEquipmentList(equipments: List<IAsset>) {
        adapter?.setEquipments(equipments)
        loadingEquipment.visibility = View.GONE
        // The list is already filtered, so a search with no matches also shows the empty view.
        emptyView.visibility = if (equipments.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showNoEquipment() {
        AddOrEditEquipmentDialog.create().apply {
            // The target fragment lets the dialog return its result here under createRequestCode.
            setTargetFragment(this@EquipmentFragment, createRequestCode)
        }.show(requireFragmentManager(), "CreateEquipmentDialog")
    }

    override fun showEditEquipment(equipment: IAsset) {

        // The asset is stored under equipmentKey so onActivityResult can read it back from the
        // result data.
        val bundle = Bundle().apply {
            putSerializable(equipmentKey, equipment)
        }

        val deleteEquipmentMessage = String.format(getString(R.string.confirm_delete_equipment_message_format), equipment.name)
        // Opens the delete confirmation dialog; its result arrives under deleteRequestCode.
        ConfirmDialog.newInstance(getString(R.string.confirm_delete_equipment_title), deleteEquipmentMessage, resources.getString(R.string.delete), resources.getString(android.R.string.cancel), bundle).apply {
            setTargetFragment(this@EquipmentFragment, deleteRequestCode)
        }.show(requireFragmentManager(), "ConfirmDeleteEquipmentDialog")
    }

    override fun showDeleteConfirmation(equipment: IAsset) {
        // The edit dialog is given only the localId.
        AddOrEditEquipmentDialog.edit(equipment.localId).show(requireFragmentManager(), "EditEquipmentDialog")
    }

    override fun showLoading() {
        loadingEquipment.visibility = View.VISIBLE
        // The empty text is hidden while loading, so the two are never shown together.
        emptyView.visibility = View.GONE
    }

    override fun onClick(v: View) {
        // Only the add button registers this listener, so every click that passes ClickGuard means
        // add.
        if (ClickGuard.isDoubleClick()) {
            return
        }

        equipmentPresenter.onAddEquipment()
    }

    override fun onEditClick(equipment: IAsset) {
        equipmentPresenter.onEditEquipment(equipment)
    }

    override fun onDeleteClick(equipment: IAsset) {
        equipmentPresenter.onDeleteEquipment(equipment)
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun afterTextChanged(editable: Editable) {
        // Stores the key, then re-filters the cached list at once; typing does not reload from
        // storage.
        equipmentPresenter.onSearch(editable.toString())
        equipmentPresenter.onDestroy()
    }

    companion object {
        fun newInstance() = EquipmentFragment()
    }
}
