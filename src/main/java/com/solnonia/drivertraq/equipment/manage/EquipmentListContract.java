/*
 * Defines the equipment list screen's view and presenter pair. The presenter takes lifecycle
 * events, refresh, search, session changes and actions on single items. The view answers with a
 * loading state, the list, an empty state, a delete confirmation or the edit screen.
 */
package com.solnonia.drivertraq.equipment.manage;

import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;

import java.util.List;

public interface EquipmentListContract {
    interface EquipmentListView {
        void showLoading();
        void showEquipmentList(List<? extends IAsset> equipmentList);
        void showNoEquipment();
        void showDeleteConfirmation(IAsset equipment);
        void showEditEquipment(IAsset equipment);
    }

    interface EquipmentListPresenter {
        void onLoad();
        void onResume();
        void onPause();
        void onDestroy();
        void onRefresh();
        void onSessionChanged(IUserSession session);
        void onSearch(String query);
        void onEquipmentSelected(IAsset equipment);
        void onDeleteEquipment(IAsset equipment);
        void onEditEquipment(IAsset equipment);
        void onAddEquipment();
    }
}
