/*
 * Maps each supported vehicle-bus device kind to the settings editors shown for it and to a
 * readable device address built from a vehicle's stored values. Each enum constant pairs a
 * registration-id label resource with its own createEditors and getDeviceAddress overrides, and
 * most of them delegate to the shared helpers at the bottom. Editors get their starting values
 * from createConfigParam, which reads a fixed IAsset field for each key. As a result, the MAC
 * address an editor starts with is the same eldFirmware value that getDeviceAddress later
 * resolves. Bluetooth kinds turn that address into "name (address)" through the default adapter,
 * and fall back to the raw stored string when it cannot be resolved.
 */
package com.solnonia.vtlib.services.service_vbus

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.solnonia.hos.model.IAsset
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.impl.EldConfigParam
import com.solnonia.vtlib.model.impl.EldConfigParamEditor
import com.solnonia.vtlib.model.impl.SpinnerEldConfigParamEditor
import com.solnonia.vtlib.model.impl.TextEldConfigParamEditor

/**
 * registrationIdRes is read only by getRegistrationIdLabel. Several constants pass the same
 * resource id, and three of them use the generic account_prop_hos_eld_registration_id, so a label
 * alone does not identify the constant.
 */
enum class EldDeviceType(private val registrationIdRes: Int) {
    /**
     * Like most constants here, this one returns the four shared Bluetooth editors and reports its
     * address through the Bluetooth lookup.
     */
    ASTUS(R.string.account_prop_hos_eld_registration_id_astus)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    // If describeBluetoothDevice returns null, the super call returns eldFirmware
                    // unchanged. A stored value of "12345" fails the address check and is shown as
                    // "12345". A valid "00:11:22:33:44:55" becomes "Name (00:11:22:33:44:55)".
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATBS_INTERPRETER(R.string.account_prop_hos_eld_registration_id_atbs_interpreter)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATLAS(R.string.account_prop_hos_eld_registration_id_atlas)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AK11_OBDII(R.string.account_prop_hos_eld_registration_id_atrack_ak11)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AK11(R.string.account_prop_hos_eld_registration_id_atrack_ak11)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AU7(R.string.account_prop_hos_eld_registration_id_atrack_au7)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AX7B(R.string.account_prop_hos_eld_registration_id_atrack_ax7)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AX7B_OBDII(R.string.account_prop_hos_eld_registration_id_atrack_ax7)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AX9_J1939(R.string.account_prop_hos_eld_registration_id_atrack_ax9_j1939)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AX9_OBD2(R.string.account_prop_hos_eld_registration_id_atrack_ax9_obd2)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AX11(R.string.account_prop_hos_eld_registration_id_atrack_ax11)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ATRACK_AX11_OBDII(R.string.account_prop_hos_eld_registration_id_atrack_ax11)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    /**
     * Still offers the Bluetooth editors, but its address comes from the vehicle name and not from
     * eldFirmware. A MAC entered in the editor therefore does not change what getDeviceAddress
     * returns.
     */
    AZUGA(R.string.account_prop_hos_eld_registration_id_azuga)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return vehicle.name
                }
            },
    CALAMP_CMF_MDT(R.string.account_prop_hos_eld_registration_id_calamp_cmf_mdt)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    // Same name-based address as the constant above, with no Bluetooth lookup.
                    return vehicle.name
                }
            },
    CALAMP_LMU_4230BT(R.string.account_prop_hos_eld_registration_id_calamp_lmu_4230bt)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    CALAMP_LMU_4230BLE(R.string.account_prop_hos_eld_registration_id_calamp_lmu_4230ble)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    /**
     * Returns an empty editor list, so a caller has no parameters to edit or validate for this
     * kind. Its address is the vehicle name.
     */
    CALAMP_SERIAL(R.string.account_prop_hos_eld_registration_id_calamp_serial)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        emptyList()
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return vehicle.name
                }
            },
    /**
     * Wi-Fi Direct configuration: a connection-type spinner, a PIN field that is visible only in
     * PIN mode, and fields for MAC, access point, device name and admin password. Each field is
     * seeded from the vehicle by createConfigParam.
     */
    DIGI_WVA(R.string.account_prop_hos_eld_registration_id_digi_wva) {
        override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> {

            val editors = ArrayList<EldConfigParamEditor>()

            // PIN editor definition, only shown while the PIN connection mode is selected

            val pinModeLabel = context.getString(R.string.wifi_direct_pin_mode)

            // Built before the spinner because the spinner's listener captures it. It is added to
            // the list after the spinner, so it comes second in the returned order.
            val pinEditor =
                object : TextEldConfigParamEditor(
                    context, createConfigParam(vehicle, EldConfigParam.pinKey(), context.getString(R.string.pin_sharp))
                ) {
                    override fun initView() {
                        super.initView()
                        // Sets the starting visibility from the saved connection type, which
                        // createConfigParam stores in eldUsername. A vehicle saved in another mode
                        // starts with the PIN field hidden.
                        visibility = if (pinModeLabel == vehicle.eldUsername) View.VISIBLE else View.GONE
                    }
                }.apply { editText.inputType = InputType.TYPE_CLASS_NUMBER }

            // spinner editor definition
            editors.add(object: SpinnerEldConfigParamEditor(
                context,
                createConfigParam(vehicle, EldConfigParam.connectionTypeKey(), context.getString(R.string.connection_type)),
                R.array.vbus_wifi_direct_label_connection_types,
                R.array.vbus_wifi_direct_value_connection_types)
            {
                // Fires on each spinner selection and keeps the PIN field's visibility in step
                // with the chosen mode.
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View?, position: Int, id: Long
                ) {
                    super.onItemSelected(parent, view, position, id)

                    // The value is read after super.onItemSelected has run. Any selection other
                    // than pinModeLabel hides the PIN field, but the text already typed into it
                    // stays in the editor.
                    val selectedItem = eldConfigParam.value
                    pinEditor.visibility = if (pinModeLabel == selectedItem) View.VISIBLE else View.GONE
                }
            })

            // other editor definitions
            editors.add(pinEditor)
            editors.add(object : TextEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.macAddressKey(), context.getString(R.string.mac_address)))
            {
                // The MAC field is optional, so empty input passes. Input is trimmed and
                // upper-cased before checkBluetoothAddress, which accepts only upper-case,
                // colon-separated hex pairs. For example, " aa:bb:cc:dd:ee:ff " passes, while
                // "AA-BB-CC-DD-EE-FF" fails and puts an error on the field. Only the checked copy
                // is upper-cased, not the text in the field.
                override fun validate(): Boolean {
                    val address = editText.text.toString().trim().uppercase()
                    if(address.isNotEmpty() && !BluetoothAdapter.checkBluetoothAddress(address)) {
                        editText.error = context.getString(R.string.error_incorrect_mac_address_format)
                        return false
                    }
                    return true
                }
            }.apply { editText.hint = "00:00:00:00:00:00" })
            // Per createConfigParam, the access-point SSID is read from eldEndpoint, the
            // access-point password from eldSessionId, the device name from eldSerialNumber and
            // the admin password from eldStatus. None of these four fields overrides validate
            // here.
            editors.add(TextEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.wifiApSsidKey(), context.getString(R.string.wifi_ap_ssid))))
            editors.add(TextEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.wifiApPasswordKey(), context.getString(R.string.wifi_ap_password))))
            editors.add(TextEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.deviceNameKey(), context.getString(R.string.device_name))))
            editors.add(TextEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.adminPasswordKey(), context.getString(R.string.admin_password))))

            // Resulting order: connection type, PIN, MAC, access-point SSID, access-point
            // password, device name, admin password.
            return editors
        }
    },
    ELM325_J1708(R.string.account_prop_hos_eld_registration_id_elm325_j1708)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ELM327_J1939(R.string.account_prop_hos_eld_registration_id_elm327_j1939)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ELM327_J1939_GREEN(R.string.account_prop_hos_eld_registration_id_elm327_j1939)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    ELM327_OBD2(R.string.account_prop_hos_eld_registration_id_elm327_obd2)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    GENX6(R.string.account_prop_hos_eld_registration_id_genx)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    GEOMETRIS(R.string.account_prop_hos_eld_registration_id_geometris)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    /**
     * Offers no editors, and its address is the vehicle name.
     */
    GEOTAB(R.string.account_prop_hos_eld_registration_id)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        emptyList()
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return vehicle.name
                }
            },
    IOSIX(R.string.account_prop_hos_eld_registration_id_iosix)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    /**
     * Wi-Fi client setup with a connection-type spinner and a required SSID field stored through
     * eldToken.
     */
    LYTX_SV2(R.string.account_prop_hos_eld_registration_id_lytx_sv2) {
        override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> {

            val editors = ArrayList<EldConfigParamEditor>()

            // Uses the single-array spinner constructor, unlike the Wi-Fi Direct kind, which
            // passes separate label and value arrays.
            editors.add(SpinnerEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.connectionTypeKey(), context.getString(R.string.connection_type)),
                R.array.vbus_wifi_connection_types))
            editors.add(object : TextEldConfigParamEditor(context,
                createConfigParam(vehicle, EldConfigParam.ssidKey(), context.getString(R.string.ssid)))
            {
                // Trimming means a blank or whitespace-only SSID is rejected with an error.
                // Upper-casing does not affect the emptiness test and does not change the entered
                // text.
                override fun validate(): Boolean {
                    val ssid = editText.text.toString().trim().uppercase()
                    if (TextUtils.isEmpty(ssid)) {
                        editText.error = context.getString(R.string.error_required_ssid)
                        return false
                    }
                    return true
                }
            }.apply { editText.hint = context.getString(R.string.wifi_network) })

            return editors
        }
    },
    MGNOBDBA(R.string.account_prop_hos_eld_registration_id_mgnobdba)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    PACIFIC_TRACK(R.string.account_prop_hos_eld_registration_id_pacific_track)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    XIRGO(R.string.account_prop_hos_eld_registration_id_xirgo)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        createBluetoothEditors(context, vehicle)
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return describeBluetoothDevice(vehicle.eldFirmware) ?: super.getDeviceAddress(vehicle)
                }
            },
    /**
     * Offers no editors and returns a fixed address, VbusDeviceType.NONE.label, whatever the
     * vehicle holds.
     */
    NONE(R.string.account_prop_hos_eld_registration_id)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        emptyList()
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return VbusDeviceType.NONE.label
                }
            },
    /**
     * Like NONE, offers no editors and returns a fixed address, VbusDeviceType.Simulator.label,
     * independent of the vehicle.
     */
    SIMULATOR(R.string.account_prop_hos_eld_registration_id)
            {
                override fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> =
                        emptyList()
                override fun getDeviceAddress(vehicle: IAsset): String? {
                    return VbusDeviceType.Simulator.label
                }
            };

    /**
     * Resolves the resource with the caller's context on every call, so the text follows that
     * context's current configuration.
     */
    fun getRegistrationIdLabel(context:Context) = context.getString(registrationIdRes)
    /**
     * Every constant must override this. An empty list means the kind has nothing configurable.
     */
    abstract fun createEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor>
    /**
     * Default address used by the Bluetooth kinds when describeBluetoothDevice returns null. It
     * passes the stored eldFirmware value through unchanged, including a lower-case or otherwise
     * unresolvable one.
     */
    open fun getDeviceAddress(vehicle: IAsset): String? {
        return vehicle.eldFirmware
    }

    // Returns "name (address)" of a paired Bluetooth device, or null if the address is invalid
    fun describeBluetoothDevice(address: String?): String? {
        // getDefaultAdapter returns null on hardware without Bluetooth. That case is tested after
        // the address check and is reported below with a Toast.
        val bluetoothAdapter= BluetoothAdapter.getDefaultAdapter()
        // Both conditions must hold before getRemoteDevice is called. An address in lower case or
        // with dashes fails checkBluetoothAddress and yields null even when an adapter exists,
        // because this method does not upper-case its input.
        return if (BluetoothAdapter.checkBluetoothAddress(address) && bluetoothAdapter != null) {
            // getRemoteDevice returns a device object for any well-formed address, without
            // requiring a connection. When the system knows no name for it, only the address is
            // returned.
            bluetoothAdapter.getRemoteDevice(address).run {
                if(name == null) this.address else "$name (${this.address})"
            }
        }
        else {
            if (bluetoothAdapter == null) {
                // Uses the application instance because this method takes no Context. The Toast is
                // shown only for a missing adapter, and an invalid address returns null without
                // any message.
                Toast.makeText(
                    VtApplication.instance,
                    "Error: device does not support bluetooth",
                    Toast.LENGTH_LONG).show()
            }
            null
        }
    }

    /**
     * Shared by the Bluetooth kinds. Returns connection type, optional MAC, numeric PIN and device
     * name, in that order. Each call builds new editor instances and new config params.
     */
    fun createBluetoothEditors(context: Context, vehicle: IAsset): List<EldConfigParamEditor> {

        val editors = ArrayList<EldConfigParamEditor>()

        // The selected connection type is seeded from eldUsername, the same field that the Wi-Fi
        // Direct PIN visibility reads.
        editors.add(SpinnerEldConfigParamEditor(context,
            createConfigParam(vehicle, EldConfigParam.connectionTypeKey(), context.getString(R.string.connection_type)),
            R.array.vbus_bluetooth_connection_types))
        editors.add(object : TextEldConfigParamEditor(context,
            createConfigParam(vehicle, EldConfigParam.macAddressKey(), context.getString(R.string.mac_address)))
        {
            // Same optional, upper-cased MAC check as the Wi-Fi Direct editor. A non-empty value
            // fails only when it does not match the colon-separated hex form.
            override fun validate(): Boolean {
                val address = editText.text.toString().trim().uppercase()
                if(address.isNotEmpty() && !BluetoothAdapter.checkBluetoothAddress(address)) {
                    editText.error = context.getString(R.string.error_incorrect_mac_address_format)
                    return false
                }
                return true
            }
        }.apply { editText.hint = "00:00:00:00:00:00" })
        // The PIN starts from eldProtocol. The numeric input type only limits the keyboard, and
        // this editor adds no validate override.
        editors.add(TextEldConfigParamEditor(context,
            createConfigParam(vehicle, EldConfigParam.pinKey(), context.getString(R.string.pin_sharp)))
            .apply { editText.inputType = InputType.TYPE_CLASS_NUMBER })
        editors.add(TextEldConfigParamEditor(context,
            createConfigParam(vehicle, EldConfigParam.deviceNameKey(), context.getString(R.string.device_name))))

        return editors
    }

    // Builds a config param holding the vehicle's stored value for the given key
    fun createConfigParam(vehicle: IAsset, key: String, displayLabel: String): EldConfigParam {

        // The when compares key strings by equality, and the first matching branch wins. Any key
        // not listed gets an empty string as its starting value rather than null.
        val value = when(key) {
            EldConfigParam.connectionTypeKey() -> vehicle.eldUsername
            EldConfigParam.passwordKey() -> vehicle.eldPassword
            EldConfigParam.hostKey() -> vehicle.eldHost
            EldConfigParam.portKey() -> vehicle.eldPort
            EldConfigParam.deviceNameKey() -> vehicle.eldSerialNumber
            EldConfigParam.macAddressKey() -> vehicle.eldFirmware
            EldConfigParam.adminPasswordKey() -> vehicle.eldStatus
            EldConfigParam.pinKey() -> vehicle.eldProtocol
            EldConfigParam.wifiApPasswordKey() -> vehicle.eldSessionId
            EldConfigParam.wifiApSsidKey() -> vehicle.eldEndpoint
            EldConfigParam.ssidKey() -> vehicle.eldToken
            else -> ""
        }

        // Returns a new EldConfigParam on each call, so two editors built for the same key do not
        // share one parameter object.
        return EldConfigParam(key, displayLabel, value)
    }
}
