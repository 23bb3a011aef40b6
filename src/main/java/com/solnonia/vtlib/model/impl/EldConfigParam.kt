package com.solnonia.vtlib.model.impl

import java.io.Serializable

/**
 * One ELD connection setting of an asset as edited in the equipment form: the field key, the label
 * shown and the value. The keys are the names under which Asset.applyFields reads the settings.
 */
class EldConfigParam(val key: String, val displayLabel: String, var value: String?) : Serializable {

    companion object {
        val eldConnectionType = "__eld_connection_type"
        val eldDevice = "__eld_device"
        val eldDeviceDescription = "__eld_device_description"
        val eldDeviceManufacturer = "__eld_device_manufacturer"
        val eldDeviceName = "__eld_device_name"
        val eldEsn = "__eld_esn"
        val eldMacAddress = "__eld_mac_address"
        val eldPassword = "__eld_admin_password"
        val eldPin = "__eld_pin"
        val eldWifiApPassword = "__eld_wifi_ap_password"
        val eldWifiApSsid = "__eld_wifi_ap_ssid"
        val eldWifiSsid = "__eld_wifi_ssid"

        val macAddressKey get() = eldMacAddress

        fun connectionTypeKey() = eldConnectionType
        fun vbusDeviceKey() = eldDevice
        fun deviceNameKey() = eldDeviceName
        fun macAddressKey() = eldMacAddress
        fun adminPasswordKey() = eldPassword
        fun pinKey() = eldPin
        fun wifiApPasswordKey() = eldWifiApPassword
        fun wifiApSsidKey() = eldWifiApSsid
        fun ssidKey() = eldWifiSsid
        fun passwordKey() = "__eld_password"
        fun hostKey() = "__eld_host"
        fun portKey() = "__eld_port"
        fun generatedIdKey() = "__eld_generated_id"
    }
}
