package com.dortatra.fi.selsafen_framework.SFFramework

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.BLUETOOTH_SERVICE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference

class SelsaFenBluetoothScanner(private val context: Context) {
     private val logTag: String = SelsaFenBluetoothScanner::class.java.simpleName
     lateinit var mainHandler: Handler
     private var eventLog = mutableListOf<Map<String, String>>()
     var scanning: Boolean = false
     var scanResults: MutableMap<String, ScanResultInfo> = mutableMapOf()
         private set
     var connectedDevices: MutableMap<String, SFDevice> = mutableMapOf() // Map of device key -> device
         private set
     var deviceRecords: MutableMap<String, String> = mutableMapOf() // Map of device key -> manufacturer data
         private set
     private lateinit var bluetoothManager: BluetoothManager
     private val refreshRunnable = object : Runnable {
         override fun run() {
             updateDeviceStates()
             mainHandler.postDelayed(this, 10) // 10ms
         }
     }
     var rssiCountdowns = mutableMapOf<String, Int>()
         private set
     var deviceNames = mutableMapOf<String, String>()
         private set
     var lastRssi = mutableMapOf<String, Int>() // Map of device key -> last RSSI
         private set
     var discoveryEnabled: Boolean = false
     var dfuUuid = ""
     var payload: ByteArray = ByteArray(0)
     var connectedAddresses = mutableListOf<String>() // Keys of connected devices
         private set

     private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
         override fun onReceive(context: Context, intent: Intent) {
             // A missing extra is treated as STATE_OFF and stops scanning. Intermediate states
             // such as turning on or off are ignored.
             when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                 BluetoothAdapter.STATE_ON -> {
                     Log.d(logTag, "Bluetooth Adapter: State On")
                     startScanning()
                 }

                 BluetoothAdapter.STATE_OFF -> {
                     Log.d(logTag, "Bluetooth Adapter: State Off")
                     Log.d(logTag, "stopScanning called from onReceive")
                     stopScanning()
                 }
             }
         }
     }

     private fun updateDeviceStates() {
         // Called every 10ms by refreshRunnable
         // Add any connected devices to the connectedAddresses list
         for ((deviceKey, device) in connectedDevices) {
             if (device.connectionState() == BluetoothProfile.STATE_CONNECTED || device.connectionState() == BluetoothProfile.STATE_CONNECTING) {
                 if (!connectedAddresses.contains(deviceKey)) connectedAddresses.add(deviceKey)
                 continue
             }
             if (connectedAddresses.contains(deviceKey)) {
                 connectedAddresses.removeAt(connectedAddresses.indexOf(deviceKey))
             }
         }

         // Count down devices that are not connected and drop those that ran out
         for ((deviceKey, countdownValue) in rssiCountdowns.toMap()) {
             val device = connectedDevices[deviceKey]
             // Only STATE_CONNECTED holds the countdown at 1000; STATE_CONNECTING still counts down
             // even though it keeps the key in connectedAddresses above.
             if (device?.connectionState() != BluetoothProfile.STATE_CONNECTED) {
                 val newValue = countdownValue - 1
                 // A device starts at 1000 and loses one per tick, so it is dropped after about
                 // 2001 ticks, roughly 20 seconds at the 10ms refresh, without STATE_CONNECTED or a
                 // new advertisement.
                 if (countdownValue <= -1000) {
                     rssiCountdowns.remove(deviceKey)
                     // We lost a device. Remove it from the list
                     connectedDevices[deviceKey]?.disconnect()
                     // Removing the key from both connectedDevices and deviceRecords lets the next
                     // advertisement from this device build a fresh SFDevice.
                     connectedDevices.remove(deviceKey)
                     deviceRecords.remove(deviceKey)
                     continue
                 }
                 rssiCountdowns[deviceKey] = newValue
             } else {
                 rssiCountdowns[deviceKey] = 1000
             }
         }
     }

     fun initBluetooth() {
         bluetoothManager = this.context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
         val adapter = bluetoothManager.adapter

         if (!checkBluetoothSupport(adapter)) {
             Log.d(logTag, "no bluetooth support :(")
         } else {
             Log.d(logTag, "bluetooth support :)")
             val bluetoothFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
             this.context.registerReceiver(bluetoothStateReceiver, bluetoothFilter)
             // The receiver is registered before enable() so the STATE_ON broadcast, which starts
             // scanning, is not missed.
             if (!adapter.isEnabled) {
                 Log.d(logTag, "Bluetooth is currently disabled...enabling")
                 adapter.enable()
             } else {
                 Log.d(logTag, "Bluetooth enabled...starting services")
                 startScanning()
             }
         }
     }

    private fun checkBluetoothSupport(bluetoothAdapter: BluetoothAdapter?): Boolean {
        if (bluetoothAdapter == null) {
            Log.w(logTag, "Bluetooth is not supported")
            return false
        }
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(logTag, "Bluetooth LE is not supported")
            return false
        }
        return true
    }

    // Device scan callback. This is how we get BLE advertising records
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // Key for the device. The MAC address unless the record advertises a service UUID
            var deviceKey = (result?.device?.address ?: "")
            // Device name, replaced by an advertised local name if present
            var deviceName: String? = (result?.device?.name ?: "")
            var manufacturerData = ""
            val bytes = result?.scanRecord?.bytes ?: byteArrayOf()
            val adStructures = AdRecord.FACTORY.parse(bytes)
            for (adStructure in adStructures) {
                val adType = adStructure.adType ?: continue
                when (adType) {
                    // 16-bit service UUIDs go through reverseBytesString, while 32- and
                    // 128-bit ones are used as given. If several structures match, the last one in
                    // the record sets the value.
                    AdType.MORE_16_BIT_SERVICES, AdType.ALL_16_BIT_SERVICES -> deviceKey =
                        adStructure.localName.reverseBytesString()

                    AdType.MORE_32_BIT_SERVICES, AdType.ALL_32_BIT_SERVICES, AdType.MORE_128_BIT_SERVICES, AdType.ALL_128_BIT_SERVICES -> deviceKey =
                        adStructure.localName

                    AdType.SHORT_LOCAL_NAME, AdType.COMPLETE_LOCAL_NAME -> deviceName =
                        adStructure.localName

                    AdType.MANUFACTURER_SPECIFIC_DATA -> manufacturerData =
                        adStructure.localName

                    else -> {}
                }
            }

            // Identifies a device in a DFU state. If it is the DFU device we are
            // looking for, we stop scanning and connect to it.
            if (deviceName?.uppercase()?.contains("DFUTA") == true) {
                Log.d(logTag, "SFFramework - DFU Device Discovered - ${deviceName ?: ""} $manufacturerData $deviceKey $dfuUuid")
                val uuid = manufacturerData.drop(2).uppercase() // Strip the manufacturer header, convert to uppercase
                // The match uses everything after the first two characters, uppercased, with no
                // FFFF stripping, so dfuUuid has to be stored in uppercase to ever match.
                if (uuid == dfuUuid && discoveryEnabled) {
                    var manufacturerDataAppleCatcher = manufacturerData
                    // Remove a leading "FFFF" prefix
                    val appleCatcher = manufacturerData.take(4).uppercase()
                    if (appleCatcher == "FFFF") {
                        manufacturerDataAppleCatcher = manufacturerData.substring(4)
                    }
                    // 20 characters is the end of the last field read below, softwareVersion at 14
                    // to 20. A shorter string would make substring throw.
                    if (manufacturerDataAppleCatcher.length < 20) {
                        Log.w(logTag, "Ignoring advertising record with short manufacturer data")
                        return
                    }
                    // A DFU device is keyed by its MAC address, which replaces any key taken from
                    // an advertised service UUID.
                    deviceKey = result?.device?.address ?: ""
                    val typeByte = manufacturerDataAppleCatcher.substring(0,2)
                    val hardwareVersionByte = manufacturerDataAppleCatcher.substring(6,8)
                    val address = manufacturerDataAppleCatcher.substring(8,14)
                    val softwareVersion = manufacturerDataAppleCatcher.substring(14, 20)

                    Log.d(logTag, "SFFramework - DFU Device Found - $dfuUuid")

                    Log.d(logTag, "stopScanning called from onScanResult")
                    // Scanning stops before the connection is opened.
                    stopScanning()

                    val dfuDevice = SFDevice(this@SelsaFenBluetoothScanner.context, WeakReference(this@SelsaFenBluetoothScanner))
                    dfuDevice.deviceUuid = deviceKey
                    dfuDevice.setBluetoothDevice(result?.device)
                    dfuDevice.setManufacturerData(manufacturerData)
                    connectedDevices[deviceKey] = dfuDevice
                    dfuDevice.startUpdates()
                    dfuDevice.connect()

                    // Clearing this means only one DFU device is created each time discovery is
                    // enabled.
                    discoveryEnabled = false

                    // Add to scan results
                    val scanResultObject = ScanResultInfo()
                    scanResultObject.serviceName = typeByte
                    scanResultObject.rssi = result?.rssi
                    scanResultObject.deviceName = manufacturerData
                    scanResultObject.deviceAddress = address
                    scanResults[deviceKey] = scanResultObject
                }
            }

            // This section handles regular Sure-Fi devices
            if (deviceName?.uppercase()?.contains("SURE-FI") == true) {
                Log.d(logTag, "Found sure-fi device with uuid: $deviceKey")

                // An SFDevice is built only the first time a key is seen. Later records for the same
                // key go to the else branch.
                if (connectedDevices[deviceKey] == null) {
                    var manufacturerDataAppleCatcher = manufacturerData
                    val appleCatcher = manufacturerData.take(4).uppercase()
                    // For example "FFFF" followed by 20 characters keeps only those 20. Without
                    // the prefix the whole string is used.
                    if (appleCatcher == "FFFF") {
                        manufacturerDataAppleCatcher = manufacturerData.substring(4)
                    }
                    if (manufacturerDataAppleCatcher.length < 20) {
                        Log.w(logTag, "Ignoring advertising record with short manufacturer data")
                        return
                    }
                    val typeByte = manufacturerDataAppleCatcher.substring(0,2)
                    val hardwareVersionByte = manufacturerDataAppleCatcher.substring(6,8)
                    val address = manufacturerDataAppleCatcher.substring(8,14)
                    val softwareVersion = manufacturerDataAppleCatcher.substring(14, 20)

                    deviceRecords[deviceKey] = manufacturerData // Map of UUID -> manufacturerData
                    rssiCountdowns[deviceKey] = 1000 // Initial countdown
                    deviceNames[deviceKey] = deviceName ?: "SURE-FI DEVICE"
                    val newSfDevice = SFDevice(this@SelsaFenBluetoothScanner.context, WeakReference(this@SelsaFenBluetoothScanner))
                    Log.d(logTag, "Making new SFDevice with uuid: $deviceKey")
                    newSfDevice.deviceUuid = deviceKey
                    newSfDevice.setBluetoothDevice(result?.device)
                    newSfDevice.setManufacturerData(manufacturerData)
                    newSfDevice.startUpdates()
                    connectedDevices[deviceKey] = newSfDevice

                    // Add to scan results
                    val scanResultObject = ScanResultInfo()
                    scanResultObject.serviceName = typeByte
                    scanResultObject.rssi = result?.rssi
                    scanResultObject.deviceName = manufacturerData
                    scanResultObject.deviceAddress = address
                    scanResults[deviceKey] = scanResultObject
                } else {
                    Log.d(logTag, "SFDevice with uuid $deviceKey already exists")
                    // Every advertisement resets the countdown, so a device that keeps advertising
                    // is never dropped.
                    rssiCountdowns[deviceKey] = 1000
                    if (deviceRecords[deviceKey] != manufacturerData) {
                        deviceRecords[deviceKey] = manufacturerData
                        // The device has updated the advertising record
                        val existingDevice = connectedDevices[deviceKey]
                        existingDevice?.setManufacturerData(manufacturerData)
                    }

                    // Reconnect the device if it should auto-connect and is disconnected
                    val existingDevice = connectedDevices[deviceKey]
                    // Only devices still flagged for auto-connect are reconnected here.
                    // disconnectAll(true) clears that flag, so those devices stay disconnected.
                    if (existingDevice?.deviceAutoConnect == true) {
                        if (connectedDevices[deviceKey]?.connectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                            connectedDevices[deviceKey]?.connect()
                        }
                    }
                }
                // Falls back to 0 when there is no result.
                lastRssi[deviceKey] = result?.rssi ?: 0
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.w(logTag, "Scan Failed")
            scanning = false
            initBluetooth()
        }
    }

     fun startScanning() {
         if (scanning) {
             return
         }
         Log.d(logTag, "SFFramework - Starting Scan")
         if (bluetoothManager == null) {
             bluetoothManager = context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
         }
         val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
         // Null while the adapter is off; the STATE_ON broadcast starts the scan then.
         val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner ?: return
         scanning = true
         bluetoothLeScanner.startScan(scanCallback)
     }

     fun stopScanning() {
         if (!scanning) {
             return
         }
         Log.d(logTag, "SFFramework - Stopping Scan")
         scanning = false
         if (bluetoothManager == null) {
             bluetoothManager = context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
         }
         val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
         // Null once the adapter is off, and then the system has ended the scan itself.
         val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
         bluetoothLeScanner?.stopScan(scanCallback)
     }

    fun recordEvent(type: String, payload: String){
        // Timestamp is in whole seconds.
        val timestamp = (System.currentTimeMillis() / 1000)
        var event = mapOf<String, String>()
        if (type == "device" || type == "disconnect" || type == "connect"){
            event = mapOf("timestamp" to timestamp.toString(), "type" to type, "cmd" to "", "data" to payload)
        } else{
            // The first two characters are the command, the rest is the data
            val cmdBits = payload.substring(0,2)
            val devData = payload.substring(2)
            event = mapOf("timestamp" to timestamp.toString(), "type" to type, "cmd" to cmdBits, "data" to devData)
        }
        eventLog.add(event)
    }

    // Connects the known device whose record carries the given id and returns its key
    fun connectToDevice(device_id: String): String {
        // deviceRecords keeps insertion order, so the first record whose third parsed field
        // matches, ignoring case, is used. Returns "" when nothing matches or the key has no
        // SFDevice.
        for ((deviceKey, record) in deviceRecords) {
            val id = MfgStringParser().parseMfgString(record)[2]
            if (id.uppercase() == device_id.uppercase() && connectedDevices[deviceKey] != null) {
                connectedDevices[deviceKey]!!.connect()
                return deviceKey
            }
        }
        return ""
    }

    fun hasDevice(deviceId: String): Boolean {
        for ((_, record) in deviceRecords) {
            val id = MfgStringParser().parseMfgString(record)[2]
            if (id.uppercase() == deviceId.uppercase()) {
                return true
            }
        }
        return false
    }

    fun disconnectAll(force: Boolean) {
        Log.d(logTag, "Disconnecting all devices with force: $force")
        // Only connectedDevices and connectedAddresses are cleared. deviceRecords and
        // rssiCountdowns remain, so the next advertisement recreates the device.
        connectedAddresses.clear()
        for ((_, device) in connectedDevices) {
            Log.d(logTag, "checking sfDevice: ${device.deviceUuid}")
            Log.d(logTag, "disconnecting sfdevice")
            if (force) {
                device.deviceAutoConnect = false
            }
            device.disconnect()
        }
        // Cleared after the loop, since removing entries while iterating the map would throw.
        connectedDevices.clear()
    }

    // Returns the four parsed fields of the record matching the given id, or four empty strings
    fun getDeviceInfo(deviceId: String): List<String> {
        for ((_, record) in deviceRecords) {
            // The parser must return at least four fields, or destructuring throws.
            val (first, second, id, fourth) = MfgStringParser().parseMfgString(record)
            if (id.uppercase() == deviceId.uppercase()) {
                return listOf(first, second, id, fourth)
            }
        }
        return listOf("", "", "", "")
    }

    fun onCreate(savedInstanceState: Bundle?) {
        initBluetooth()
    }

    fun onDestroy() {
        // Requires initBluetooth to have run, since bluetoothManager is lateinit.
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter?.isEnabled == true) {
            Log.d(logTag, "stopScanning called from onDestroy")
            stopScanning()
        }
        // initBluetooth registers the receiver only where it found Bluetooth LE support.
        if (checkBluetoothSupport(bluetoothAdapter)) {
            context.unregisterReceiver(bluetoothStateReceiver)
        }
    }

    fun onPause() {
        mainHandler.removeCallbacks(refreshRunnable)
        for ((_, device) in connectedDevices) {
            device.stopUpdates()
        }
    }

    // The handler part of onPause: stops the refresh loop and leaves the devices' updates running
    fun onPauseHandler() {
        mainHandler.removeCallbacks(refreshRunnable)
    }

    fun onResume() {
        // refreshRunnable reposts itself every 10ms until onPause removes it.
        mainHandler.post(refreshRunnable)
        for ((_, device) in connectedDevices) {
            device.startUpdates()
        }
    }

    fun onStart() {
        // Must run before onResume, onPause or the refresh loop, because mainHandler is lateinit.
        mainHandler = Handler(Looper.getMainLooper())
    }

    fun onStop() {
    }

    companion object : LazyValue<SelsaFenBluetoothScanner, Context>({ SelsaFenBluetoothScanner(it) })
}
