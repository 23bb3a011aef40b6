/*
 * Supplies the add-or-edit equipment presenter by passing an AddOrEditEquipmentView and an
 * AssetManager to EquipmentModule.providePresenter, where the other factories in this package call
 * ProvidersModule. Both providers are kept unresolved until get() or provideInstance runs. Each is
 * then asked once per call, view first.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentContract;
import com.solnonia.vtlib.util.AssetManager;
import javax.inject.Provider;

public final class EquipmentDeviceFactory implements 
    Factory<AddOrEditEquipmentContract.AddOrEditEquipmentPresenter> {
  private final Provider<AddOrEditEquipmentContract.AddOrEditEquipmentView> equipmentProvider;

  /**
   * Holds the AssetManager provider, whose value is passed as the second argument to the module.
   */
  private final Provider<AssetManager> timeProvider;

  public EquipmentDeviceFactory(
      Provider<AddOrEditEquipmentContract.AddOrEditEquipmentView> equipmentProvider,
      Provider<AssetManager> timeProvider) {
    this.equipmentProvider = equipmentProvider;
    this.timeProvider = timeProvider;
  }

  @Override
  public AddOrEditEquipmentContract.AddOrEditEquipmentPresenter get() {
    return provideEquipmentDevice(equipmentProvider.get(), timeProvider.get());
  }

  public static AddOrEditEquipmentContract.AddOrEditEquipmentPresenter provideInstance(
      Provider<AddOrEditEquipmentContract.AddOrEditEquipmentView> equipmentProvider,
      Provider<AssetManager> timeProvider) {
    return provideEquipmentDevice(equipmentProvider.get(), timeProvider.get());
  }

  public static EquipmentDeviceFactory create(
      Provider<AddOrEditEquipmentContract.AddOrEditEquipmentView> equipmentProvider,
      Provider<AssetManager> timeProvider) {
    return new EquipmentDeviceFactory(equipmentProvider, timeProvider);

  }

  public static AddOrEditEquipmentContract.AddOrEditEquipmentPresenter provideEquipmentDevice(AddOrEditEquipmentContract.AddOrEditEquipmentView interactor, AssetManager ecmManager) {
    // The view goes in as the first argument and the AssetManager as the second; a null presenter
    // from the module raises NullPointerException with this message.
    return Preconditions.checkNotNull(EquipmentModule.providePresenter(interactor, ecmManager), "Cannot return null from a non-@Nullable @Provides method");

  }

}
