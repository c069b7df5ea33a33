/*
 * Drives one GATT link: connecting leads to service discovery and then to turning on notifications
 * for the answer characteristic, and only when that descriptor write completes does the device
 * count as ready and queue its reads. Every GATT callback is reposted to a main-looper handler, so
 * the queues, inFlight and the parsed values change on that one thread. Sending is pumped by each
 * queue call, by a 100 ms poll while updates run, and by each matching answer, which sends the
 * next command at once. App and radio firmware go out row by row, each row's answer queuing the
 * next, while Bluetooth firmware is handed through the scanner to the DFU library's service once
 * the device restarts in its bootloader.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dortatra.fi.selsafen_framework.SFFramework.DeviceCommands.Command
import com.dortatra.fi.selsafen_framework.SFFramework.DeviceCommands.ModuleCommand
import com.dortatra.fi.selsafen_framework.SFFramework.DeviceCommands.TesterCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * One device (a radio bridge module or a Wiegand tester) over GATT. Commands wait in three queues,
 * one for each group, and go to the device one at a time while updates run; the command in flight
 * stays at the head of its queue until the device answers it. Each answer is parsed into the values
 * that getStats shows, and a callback waiting for that answer runs after it.
 */
class SFDevice(private val context: Context, private val scanner: WeakReference<SelsaFenBluetoothScanner>) {
    private val logTag = "SFDevice"
    /**
     * The GATT callbacks, the poll and the answer timeout all run on this main-looper handler,
     * which keeps the queue state on one thread as long as callers also call in from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Coroutines launched here for the delayed refresh and firmware steps run on the main thread
     * as well.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var bluetoothDevice: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Holds BluetoothProfile state values; connect only starts a link from STATE_DISCONNECTED, and
     * sendNext only writes in STATE_CONNECTED.
     */
    private var state = BluetoothProfile.STATE_DISCONNECTED
    /**
     * Turns true only after the notification descriptor write completes, since every answer
     * arrives as a notification; dropped sets it back to false.
     */
    private var ready = false
    private var updating = false
    /**
     * The one command written and not yet answered, across all three queues; while it is set,
     * sendNext sends nothing.
     */
    private var inFlight: Enum<*>? = null
    /**
     * After ANSWER_TIMEOUT_MS with no answer, the command in flight is taken off its queue without
     * being resent and the next one goes out. Its callback, if any, stays in callbacks and runs
     * with the next answer to that same command.
     */
    private val timeout = Runnable { log("SFFramework ($deviceId) - No answer to $inFlight"); answered(); sendNext() }

    /**
     * Group 1 queue, served before the other two on every send; queueRow appends to it directly
     * and counts on the send that follows.
     */
    val commandQueue = mutableListOf<Command>()
    private val moduleCommandQueue = mutableListOf<ModuleCommand>()
    private val testerCommandQueue = mutableListOf<TesterCommand>()
    /**
     * One payload per command constant, read when that command reaches the head of its queue.
     * Queuing the same command twice before it goes out sends the later payload both times, and an
     * entry stays until the command is queued again with a new one.
     */
    private val payloads = mutableMapOf<Enum<*>, ByteArray>()

    /**
     * Compared with the Bluetooth address in connect to recognise a device that the scanner found
     * in DFU mode.
     */
    var deviceUuid: String = ""
    // Set by connect, so a device the app connected comes back when it drops and advertises again
    var deviceAutoConnect: Boolean = false
    /**
     * Raw advertised string; without its first two characters and upper-cased, it is the key that
     * ties a Bluetooth firmware update to the device that restarts in DFU mode.
     */
    private var manufacturerData: String = ""
    val deviceId: String get() = mfgDeviceId
    val btCommandStackCount: Int get() = commandQueue.size
    val moduleCommandStackCount: Int get() = moduleCommandQueue.size
    val testerCommandStackCount: Int get() = testerCommandQueue.size

    // Values shown by getStats
    var mfgDeviceType = ""; private set
    var mfgDeviceStatus = ""; private set
    var mfgDeviceId = ""; private set
    var mfgPairedId = ""; private set
    val bridgeBandwidthArray = listOf(125, 250, 500)
    val bridgeHeartbeatArray = listOf(0, 15, 30, 60, 120, 300)
    val bridgePowerArray = listOf(1, 2, 3, 4)
    val bridgeSpreadingFactorArray = listOf(7, 8, 9, 10, 11, 12)
    val moduleBandwidthArray = listOf(0, 1, 2)
    val modulePowerArray = listOf(1, 2, 3, 4)
    val moduleSpreadingFactorArray = listOf(7, 8, 9, 10, 11, 12)
    val moduleTransmitPowerArray = listOf(14, 17, 20, 23)
    var moduleAnalogConfigs: String? = null; private set
    var deviceAppFirmwareVersion: String? = null; private set
    var deviceAppFirmwareBuild: Int? = null; private set
    var deviceRadioFirmwareVersion: String? = null; private set
    var deviceRadioFirmwareBuild: Int? = null; private set
    var deviceBTFirmwareVersion: String? = null; private set
    var deviceBTFirmwareBuild: Int? = null; private set
    var moduleFirmwareAppVersionMajor: Int? = null; private set
    var moduleFirmwareAppVersionMinor: Int? = null; private set
    var moduleFirmwareRadioVersionMajor: Int? = null; private set
    var moduleFirmwareRadioVersionMinor: Int? = null; private set
    var moduleFirmwareBTVersionMajor: Int? = null; private set
    var moduleFirmwareBTVersionMinor: Int? = null; private set
    var moduleAppChipset: Int? = null; private set
    var moduleRadioChipset: Int? = null; private set
    var deviceType: Int? = null; private set
    var deviceStatus: Int? = null; private set
    var deviceManualMode: Int? = null; private set
    var hardwareTypeUuid: String? = null; private set
    var deviceVoltagePwr: Double? = null; private set
    var deviceVoltageBat: Double? = null; private set
    var operatingCentralR1: Int? = null; private set
    var operatingCentralR2: Int? = null; private set
    var operatingRemoteR1: Int? = null; private set
    var operatingRemoteR2: Int? = null; private set
    var operatingRetriesMax: Int? = null; private set
    var operatingRetriesNum: Int? = null; private set
    var operatingRssiValue: Int? = null; private set
    var operatingSnrValue: Int? = null; private set
    var operatingSuccess: Int? = null; private set
    var deviceQos: Int? = null; private set
    var operatingValuesString: String? = null; private set
    var operatingWiegandBytes: String? = null; private set
    var operatingWiegandValue: Long? = null; private set
    var resetPowerOn: Boolean? = null; private set
    var resetBrownOut: Boolean? = null; private set
    var resetExternalReset: Boolean? = null; private set
    var resetWatchdogTimer: Boolean? = null; private set
    var resetDeadmanTimer: Boolean? = null; private set
    var resetSoftwareReset: Boolean? = null; private set
    var resetWakeFromIdle: Boolean? = null; private set
    var resetWakeFromSleep: Boolean? = null; private set
    var deviceLastPacketTime: Long? = null; private set
    var moduleHoppingTable: Int? = null; private set
    var radioTablesEnabled: Int? = null; private set
    var deviceRuntime: Long? = null; private set
    var devicePowerOnTime: Long? = null; private set
    var deviceTxUid: String? = null; private set
    var deviceRxUid: String? = null; private set
    var modulePairedSerials: List<String>? = null; private set
    var radioMode: Int? = null; private set
    var radioPowerAmp: Int? = null; private set
    var radioSpreadingFactor: Int? = null; private set
    var radioBandwidth: Int? = null; private set
    var radioRetryCount: Int? = null; private set
    var radioAcksCount: Int? = null; private set
    var radioHoppingTable: Int? = null; private set
    var radioHeartbeatValue: Int? = null; private set
    var deviceQosLedsEnabled: Int? = null; private set
    var devicePowerLedsEnabled: Int? = null; private set
    var failsafeDelayTime: Int? = null; private set
    var failsafeRelay1Status: Int? = null; private set
    var failsafeRelay2Status: Int? = null; private set
    var failsafeRelay3Status: Int? = null; private set
    var failsafeRelay4Status: Int? = null; private set
    var failsafeRelay5Status: Int? = null; private set
    var failsafeRelay6Status: Int? = null; private set
    var failsafeRelay7Status: Int? = null; private set
    var failsafeRelay8Status: Int? = null; private set
    var deviceDebugMode: Int? = null; private set
    var deviceWiegandLedMode: Int? = null; private set
    var deviceDemoModeTime: Int? = null; private set
    var deviceWiegandEnabled: Int? = null; private set
    var moduleSerialConfigs: String? = null; private set
    var rs232Enabled: Int? = null; private set
    var rs232BaudRate: Int? = null; private set
    var rs232Parity: Int? = null; private set
    var rs232StopBits: Int? = null; private set
    var rs232BlobTimeout: Int? = null; private set
    var rs232BlobMaxSize: Int? = null; private set
    var rs232OutputByteSpacing: Int? = null; private set
    var rs232AutoDetectBaudRate: Int? = null; private set
    var rs232EchoLocal: Int? = null; private set
    var rs232WaitForBlobTermChar: Int? = null; private set
    var rs232BlobTermChar: Int? = null; private set
    var rs232IgnoreEcho: Int? = null; private set
    var rs485Enabled: Int? = null; private set
    var rs485BaudRate: Int? = null; private set
    var rs485Parity: Int? = null; private set
    var rs485StopBits: Int? = null; private set
    var rs485BlobTimeout: Int? = null; private set
    var rs485BlobMaxSize: Int? = null; private set
    var rs485OutputByteSpacing: Int? = null; private set
    var rs485AutoDetectBaudRate: Int? = null; private set
    var rs485EchoLocal: Int? = null; private set
    var rs485WaitForBlobTermChar: Int? = null; private set
    var rs485BlobTermChar: Int? = null; private set
    var rs485IgnoreEcho: Int? = null; private set
    var testerRegistrationStatus: Int? = null; private set
    var testerRegistrationSerial: String? = null; private set
    var registrationBoard1: String? = null; private set
    var registrationBoard2: String? = null; private set
    /**
     * Set once all three queues are empty after an answer, and moduleLoaded once the module queue
     * empties after a module answer; neither is set back to false in this class.
     */
    var deviceLoaded = false; private set
    var moduleLoaded = false; private set
    var firmwareUpdateProgress = 0; private set
    var firmwareUpdateMessages = mutableListOf<String>(); private set
    /**
     * Hex string of the 2-byte status from the last GetRadioUpdateStatus answer.
     */
    var radioUpdateStatus = "0"; private set
    /**
     * The firmware file being sent; row and piece slices and the progress figures are all taken
     * from its size.
     */
    var firmwareData = ByteArray(0); private set

    // Values waiting to go out with a Command, and the callbacks waiting for an answer
    private var pendingRadioSettings = IntArray(7)
    /**
     * The pending values are read by commandPayload when the matching Command is sent, not when it
     * is queued, so two quick calls send the later values twice.
     */
    private var pendingHeartbeat = 0
    private var pendingFailSafe = IntArray(9)
    private var pendingDebugMode = 0
    private var pendingWiegandLedMode = 0
    private var pendingRegistrar = ""
    private var pendingSerial = ""
    /**
     * One callback per command: a later queue call with a callback replaces the earlier one, while
     * a call without one leaves it in place.
     */
    private val callbacks = mutableMapOf<Enum<*>, () -> Unit>()
    /**
     * Chooses the radio or app variant of every row and finish command for the update in progress.
     */
    private var firmwareRadio = false
    /**
     * Index of the row being sent; firmwarePieceOffset is the byte offset of the next piece within
     * that row.
     */
    private var firmwareRow = 0
    private var firmwarePieceOffset = 0
    private var onFirmwareComplete: (() -> Unit)? = null
    private var onFirmwareFailure: (() -> Unit)? = null

    /**
     * Depends on setManufacturerData having run: until then mfgDeviceType is empty and the device
     * is treated as a radio module.
     */
    private val isTester: Boolean get() = mfgDeviceType.equals(TESTER_TYPE, ignoreCase = true)

    fun setBluetoothDevice(device: BluetoothDevice?) {
        bluetoothDevice = device
    }

    fun setManufacturerData(data: String) {
        manufacturerData = data
        // The parser must give at least four fields, used in the order type, status, id and paired
        // id.
        val fields = MfgStringParser().parseMfgString(data)
        mfgDeviceType = fields[0]
        mfgDeviceStatus = fields[1]
        mfgDeviceId = fields[2]
        mfgPairedId = fields[3]
    }

    fun connectionState(): Int = state

    fun log(message: String) {
        Log.d(logTag, message)
    }

    // While updates run, queued commands go out, also those the extension functions add
    private val updateRunnable = object : Runnable {
        // sendNext returns at once while a command is in flight, so the poll only matters when
        // commands were queued while the link was not ready or updates were off.
        override fun run() {
            sendNext()
            handler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    fun startUpdates() {
        // Without this guard a second call would post the runnable again and double the poll rate.
        if (updating) return
        updating = true
        handler.post(updateRunnable)
    }

    fun stopUpdates() {
        updating = false
        // A command already in flight still waits for its answer or the timeout, but nothing new
        // goes out until startUpdates is called again.
        handler.removeCallbacks(updateRunnable)
    }

    fun connect() {
        // Nothing happens until setBluetoothDevice has given a device.
        val device = bluetoothDevice ?: return
        val owner = scanner.get()
        // The scanner keys a device found in DFU mode by its address, and hands over the file
        if (owner != null && owner.payload.isNotEmpty() && deviceUuid == device.address) {
            // The DFU path does not open a GATT link of its own.
            startDfu(owner, device)
            return
        }
        // Set even when a link is already opening or open; the state check below then makes this
        // call a no-op.
        deviceAutoConnect = true
        if (state != BluetoothProfile.STATE_DISCONNECTED) return
        state = BluetoothProfile.STATE_CONNECTING
        // autoConnect false asks for a direct connection, and TRANSPORT_LE keeps a dual-mode
        // device on Bluetooth Low Energy.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // connectGatt can return null, which leaves the device free for another connect.
        if (gatt == null) state = BluetoothProfile.STATE_DISCONNECTED
    }

    fun disconnect() {
        // Clearing gatt first makes the disconnect callback of this link fail its g != gatt check,
        // so dropped runs here instead, once.
        val current = gatt ?: return
        state = BluetoothProfile.STATE_DISCONNECTING
        gatt = null
        current.disconnect()
        current.close()
        dropped()
    }

    private fun dropped() {
        state = BluetoothProfile.STATE_DISCONNECTED
        ready = false
        // The command in flight is taken off its queue without being resent; commands still queued
        // go out once the next link becomes ready.
        answered()
    }

    /**
     * These callbacks arrive on a binder thread; each posts to the handler, and the g != gatt
     * check throws away events from a link that was already replaced or closed.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (g != gatt) return@post
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state = BluetoothProfile.STATE_CONNECTED
                    scanner.get()?.recordEvent("connect", deviceUuid)
                    log("SFFramework ($deviceId) - Connected")
                    // The characteristics can only be looked up after discovery has finished.
                    g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null
                    g.close()
                    dropped()
                    scanner.get()?.recordEvent("disconnect", deviceUuid)
                    log("SFFramework ($deviceId) - Disconnected")
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                val service = g.getService(SERVICE_UUID)
                // Without the service, ready never turns true and no command is sent on this link.
                if (g != gatt || service == null) return@post
                writeCharacteristic = service.getCharacteristic(WRITE_UUID)
                val notify = service.getCharacteristic(NOTIFY_UUID)
                // Notifications need both the local registration and ENABLE_NOTIFICATION_VALUE
                // written to the client configuration descriptor; the device counts as ready only
                // when that write completes.
                g.setCharacteristicNotification(notify, true)
                g.writeDescriptor(notify.getDescriptor(CCCD_UUID), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (g != gatt) return@post
                // The first round of reads is queued as soon as answers can arrive.
                ready = true
                refresh()
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post { if (g == gatt) onAnswer(value) }
        }
    }

    /** Queues the reads that fill the device's values. */
    fun refresh() {
        if (isTester) {
            // Commands already queued are not added again, so repeated refreshes do not stack up
            // reads; new reads go out in the order of TESTER_READS or MODULE_READS.
            TESTER_READS.forEach { if (!testerCommandQueue.contains(it)) testerCommandQueue.add(it) }
        } else {
            MODULE_READS.forEach { if (!moduleCommandQueue.contains(it)) moduleCommandQueue.add(it) }
        }
        sendNext()
    }

    fun getDeviceData() = refresh()

    /**
     * Appends at the tail, so commands of one group go out in the order they were queued, and
     * tries to send at once.
     */
    private fun queue(command: ModuleCommand, payload: ByteArray = ByteArray(0), callback: (() -> Unit)? = null) {
        payloads[command] = payload
        callback?.let { callbacks[command] = it }
        moduleCommandQueue.add(command)
        sendNext()
    }

    private fun queue(command: TesterCommand, payload: ByteArray = ByteArray(0), callback: (() -> Unit)? = null) {
        payloads[command] = payload
        callback?.let { callbacks[command] = it }
        testerCommandQueue.add(command)
        sendNext()
    }

    /**
     * A Command carries no payload here; commandPayload builds it from the pending fields when it
     * is sent.
     */
    private fun queue(command: Command, callback: (() -> Unit)? = null) {
        callback?.let { callbacks[command] = it }
        commandQueue.add(command)
        sendNext()
    }

    private fun sendNext() {
        val g = gatt
        val characteristic = writeCharacteristic
        // At most one frame goes out: updates on, notifications ready, link connected and nothing
        // in flight are all needed.
        if (!updating || !ready || state != BluetoothProfile.STATE_CONNECTED || inFlight != null || g == null || characteristic == null) return
        // Group 1 goes before module commands and those before tester commands, so firmware rows
        // queued in commandQueue overtake reads already waiting.
        val frame = when {
            commandQueue.isNotEmpty() -> commandQueue[0].let { inFlight = it; byteArrayOf(it.group.toByte(), it.code.toByte()) + commandPayload(it) }
            moduleCommandQueue.isNotEmpty() -> moduleCommandQueue[0].let { inFlight = it; byteArrayOf(it.group.toByte(), it.code.toByte()) + (payloads[it] ?: ByteArray(0)) }
            testerCommandQueue.isNotEmpty() -> testerCommandQueue[0].let { inFlight = it; byteArrayOf(it.group.toByte(), it.code.toByte()) + (payloads[it] ?: ByteArray(0)) }
            else -> return
        }
        // Armed before the write, so a write that never brings an answer still frees the queue
        // after ANSWER_TIMEOUT_MS.
        handler.postDelayed(timeout, ANSWER_TIMEOUT_MS)
        // WRITE_TYPE_DEFAULT asks for a write with response; the answer to the command itself
        // comes as a notification.
        g.writeCharacteristic(characteristic, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    /** Takes the command in flight off its queue. */
    private fun answered() {
        // remove takes out the first equal entry, which is the head that was sent; clearing
        // inFlight lets sendNext go on.
        handler.removeCallbacks(timeout)
        when (val command = inFlight) {
            is Command -> commandQueue.remove(command)
            is ModuleCommand -> moduleCommandQueue.remove(command)
            is TesterCommand -> testerCommandQueue.remove(command)
        }
        inFlight = null
    }

    /**
     * CommandSwitchMaps.COMMAND maps the constant's ordinal to a branch number, so the branch
     * follows the constant's position in Command.
     */
    private fun commandPayload(command: Command): ByteArray = when (CommandSwitchMaps.COMMAND[command.ordinal]) {
        1, 5 -> { // DFU_StartRow, DFU_RadioStartRow: the module's start-row command, row number, length and CRC
            // Each row starts at piece offset 0. For a 600-byte file, row 2 is bytes 512 to 599,
            // so this sends the start-row code, then 02 00, 58 00 (88) and the CRC of those 88
            // bytes, each least significant byte first.
            firmwarePieceOffset = 0
            val row = firmwareRowBytes()
            byteArrayOf((if (firmwareRadio) ModuleCommand.ModuleCmd_RadioStartRow else ModuleCommand.ModuleCmd_AppStartRow).code.toByte()) +
                le(firmwareRow, 2) + le(row.size, 2) + le(row.crc16().toInt(), 2)
        }
        2, 6 -> { // DFU_RowPiece, DFU_RadioRowPiece: the module's row-piece command, offset and bytes
            val row = firmwareRowBytes()
            // The offset moves when the frame is built, so pieces must go out in queue order. An
            // 88-byte row gives six pieces at offsets 0, 16, 32, 48, 64 and 80, the last one 8
            // bytes long.
            val piece = row.copyOfRange(firmwarePieceOffset, minOf(row.size, firmwarePieceOffset + PIECE_SIZE))
            val offset = firmwarePieceOffset
            firmwarePieceOffset += piece.size
            byteArrayOf((if (firmwareRadio) ModuleCommand.ModuleCmd_RadioRowPiece else ModuleCommand.ModuleCmd_AppRowPiece).code.toByte()) +
                le(offset, 2) + piece
        }
        // Each of the seven settings is cut to one byte, in the order updateRadioSettings takes
        // them and GetRadioSettings answers them.
        3 -> ByteArray(7) { pendingRadioSettings[it].toByte() } // SetRadioSettings
        4 -> le(pendingHeartbeat, 2) // SetQosConfig
        7 -> pendingRegistrar.toByteArray(Charsets.UTF_8) // RegisterName
        10 -> pendingSerial.toByteArray(Charsets.UTF_8) // Register
        // Delay as 2 bytes little endian, then one byte for each of the eight relays: 10 bytes in
        // all.
        12 -> le(pendingFailSafe[0], 2) + ByteArray(8) { pendingFailSafe[it + 1].toByte() } // SetFailSafeOption
        13 -> byteArrayOf(pendingDebugMode.toByte()) // SetDebugModeEnabled
        17 -> byteArrayOf(pendingWiegandLedMode.toByte()) // SetWiegandLedMode
        else -> ByteArray(0)
    }

    private fun onAnswer(answer: ByteArray) {
        // An answer that comes after the timeout, or when nothing was sent, is ignored.
        val command = inFlight ?: return
        val (group, code) = when (command) {
            is Command -> command.group to command.code
            is ModuleCommand -> command.group to command.code
            else -> (command as TesterCommand).group to command.code
        }
        // Answers that are too short or belong to another command are ignored, and the command
        // stays in flight until its timeout. The bytes are compared as signed values, so only
        // group and code values up to 127 can match.
        if (answer.size < 3 || answer[0].toInt() != group || answer[1].toInt() != code) return
        // Freed before the handlers run, so a command they queue can be sent at once from inside
        // queue.
        answered()
        // The scanner gets the answer without its group byte.
        scanner.get()?.recordEvent("notify", answer.copyOfRange(1, answer.size).toHexString())
        val status = answer[2].toInt() and 0xFF
        // The Reader starts after the status byte; a short answer reads its missing fields as
        // zero.
        val data = Reader(answer.copyOfRange(3, answer.size))
        // A refused command leaves the values as they were; the firmware commands read their status themselves
        if (status != 0 && !isFirmwareCommand(command)) log("SFFramework ($deviceId) - $command refused with status $status")
        else when (command) {
            is Command -> onCommandAnswer(command, status, data)
            is ModuleCommand -> onModuleAnswer(command, status, data)
            is TesterCommand -> onTesterAnswer(command, status, data)
        }
        // Runs whether or not the command was refused, after any values were stored; for settings
        // read back from the module, moveCallback has already moved it to the read command.
        callbacks.remove(command)?.invoke()
        // Only a module answer that empties the module queue sets moduleLoaded, so a round that
        // has no module reads leaves it false.
        if (moduleCommandQueue.isEmpty() && command is ModuleCommand) moduleLoaded = true
        if (commandQueue.isEmpty() && moduleCommandQueue.isEmpty() && testerCommandQueue.isEmpty()) deviceLoaded = true
        // Sends the next command without waiting for the poll.
        sendNext()
    }

    private fun onCommandAnswer(command: Command, status: Int, data: Reader) {
        // A setting the Bluetooth chip took is read back from the module
        when (CommandSwitchMaps.COMMAND_SETTINGS[command.ordinal]) {
            // moveCallback hands the caller's callback to the module read, so it runs only when
            // the read-back answer has stored the new value.
            1 -> moveCallback(command, ModuleCommand.ModuleCmd_GetDebugModeEnabled)
            2 -> moveCallback(command, ModuleCommand.ModuleCmd_GetRadioSettings)
            3 -> moveCallback(command, ModuleCommand.ModuleCmd_GetHeartbeatTime)
            4 -> moveCallback(command, ModuleCommand.ModuleCmd_GetWiegandLedMode)
            5 -> moveCallback(command, ModuleCommand.ModuleCmd_GetFailSafeOption)
        }
        if (command == Command.GetRadioUpdateStatus) {
            // The answer holds a flash-state byte, then a 2-byte status kept as a hex string.
            val flashState = data.u8()
            radioUpdateStatus = data.u16().intToHexString()
            // FLASH_DONE and FLASH_FAILED end the update; any other state only updates the
            // progress, capped at 100, with the file size taken as at least 1 so an empty file
            // cannot divide by zero.
            when (flashState) {
                FLASH_DONE -> firmwareDone()
                FLASH_FAILED -> firmwareFailed("Radio flashing failed")
                else -> {
                    firmwareUpdateProgress = minOf(100, radioUpdateStatus.hexaToDecimal() * 800 * 100 / maxOf(1, firmwareData.size))
                    scope.launch { firmwareFlashProgress() }
                }
            }
        } else if (status != 0 && command.name.startsWith("DFU_")) {
            // A refused group 1 row command ends the update and drops the row commands still
            // queued.
            firmwareFailed("Row $firmwareRow rejected")
        }
    }

    /**
     * Matched by name, so besides the DFU_ commands it covers every module command that names a
     * row or a firmware update; those reach their handlers even when refused, because the handlers
     * act on the status.
     */
    private fun isFirmwareCommand(command: Enum<*>): Boolean = command == Command.GetRadioUpdateStatus ||
        command.name.startsWith("DFU_") || command.name.contains("Row") || command.name.contains("FirmwareUpdate")

    private fun moveCallback(from: Command, to: ModuleCommand) {
        // When the Command had no callback, the read-back is still queued, with none.
        queue(to, callback = callbacks.remove(from))
    }

    private fun onModuleAnswer(command: ModuleCommand, status: Int, data: Reader) {
        // MODULE_COMMAND maps the constant's ordinal to a branch number, as the Command table does
        // in commandPayload.
        when (CommandSwitchMaps.MODULE_COMMAND[command.ordinal]) {
            // version reads major, minor, a 2-byte build and a chipset byte: 02 05 34 12 07 gives
            // version 2.5, build 4660 and chipset 7.
            1 -> data.version().let { (major, minor, build, chipset) -> // GetRadioVersion
                moduleFirmwareRadioVersionMajor = major; moduleFirmwareRadioVersionMinor = minor
                deviceRadioFirmwareVersion = "$major.$minor"; deviceRadioFirmwareBuild = build; moduleRadioChipset = chipset
            }
            2 -> data.version().let { (major, minor, build, chipset) -> // GetAppVersion
                moduleFirmwareAppVersionMajor = major; moduleFirmwareAppVersionMinor = minor
                deviceAppFirmwareVersion = "$major.$minor"; deviceAppFirmwareBuild = build; moduleAppChipset = chipset
            }
            // The Bluetooth chip's chipset byte is read but not kept.
            3 -> data.version().let { (major, minor, build) -> // GetBluetoothVersion
                moduleFirmwareBTVersionMajor = major; moduleFirmwareBTVersionMinor = minor
                deviceBTFirmwareVersion = "$major.$minor"; deviceBTFirmwareBuild = build
            }
            6 -> readVoltages(data) // GetVoltageLevels
            7, 28, 29 -> readOperatingValues(data) // GetOperatingValues, SetRelays, OutputWiegand
            8, 25 -> readResetCauses(data) // GetResetCauses, ClearResetCauses
            9 -> deviceLastPacketTime = data.u32() // GetLastPacketTime
            11 -> { moduleHoppingTable = data.u8(); radioTablesEnabled = data.u8() } // GetHoppingTable
            12, 26 -> deviceRuntime = data.u32() // GetRunTime, SetRunTime
            // The module's own id first, then the paired id, 3 bytes each as hex.
            13 -> { deviceTxUid = data.hex(3); readPairedId(data.hex(3)) } // GetPairingInfo
            14 -> devicePowerOnTime = data.u32() // GetPowerOnTime
            18 -> scope.launch { delayedRefresh() } // FactoryReset
            // The first byte is skipped; the paired id follows it.
            22, 24 -> { data.u8(); readPairedId(data.hex(3)) } // GetPairResult, GetUnpairResult
            27, 51 -> { // GetInfo, SetManualMode
                deviceType = data.u8(); deviceStatus = data.u8(); deviceManualMode = data.u8()
                // Unlike the other multi-byte fields, the two halves of the hardware type UUID are
                // read big endian.
                hardwareTypeUuid = UUID(data.u64(), data.u64()).toString()
            }
            // Status 0 starts row 0; any other status ends the update.
            30, 35 -> if (status == 0) queueRow(0) else firmwareFailed("Update refused") // RadioStart-, AppStartFirmwareUpdate
            // For a 600-byte file, the end of row 0 sets progress to 256 * 100 / 600 = 42 and
            // queues row 1, the end of row 1 gives 85 and row 2, and after row 2 (768 is not below
            // 600) progress is 100 and the finish command is queued.
            33, 38 -> when { // RadioEndRow, AppEndRow
                status != 0 -> firmwareFailed("Row $firmwareRow rejected")
                (firmwareRow + 1) * ROW_SIZE < firmwareData.size -> {
                    firmwareUpdateProgress = (firmwareRow + 1) * ROW_SIZE * 100 / firmwareData.size
                    queueRow(firmwareRow + 1)
                }
                else -> {
                    firmwareUpdateProgress = 100
                    queue(if (firmwareRadio) ModuleCommand.ModuleCmd_RadioFinishFirmwareUpdate else ModuleCommand.ModuleCmd_AppFinishFirmwareUpdate)
                }
            }
            // Progress starts over at 0 for the flashing stage, which GetRadioUpdateStatus answers
            // then move forward.
            34 -> if (status != 0) firmwareFailed("Update rejected") else { // RadioFinishFirmwareUpdate
                firmwareUpdateProgress = 0
                firmwareUpdateMessages.add("Flashing radio firmware")
                scope.launch { delayedRadioStatusRequest() }
            }
            // App firmware is done once its finish command is accepted, while radio firmware still
            // has to flash.
            39 -> if (status != 0) firmwareFailed("Update rejected") else firmwareDone() // AppFinishFirmwareUpdate
            43, 57 -> { deviceQosLedsEnabled = data.u8(); devicePowerLedsEnabled = data.u8() } // Set-, GetLedsEnabled
            48, 62 -> deviceDemoModeTime = data.u16() // Set-, GetDemoModeTime
            50, 64 -> deviceWiegandEnabled = data.u8() // Set-, GetWiegandEnabled
            54 -> readSerialConfigs(data) // SetSerialConfigs, and GetSerialConfigs below
            // Seven bytes in the order SetRadioSettings sends them.
            56 -> { // GetRadioSettings
                radioMode = data.u8(); radioPowerAmp = data.u8(); radioSpreadingFactor = data.u8(); radioBandwidth = data.u8()
                radioRetryCount = data.u8(); radioAcksCount = data.u8(); radioHoppingTable = data.u8()
            }
            58 -> { // GetFailSafeOption
                // Same layout as the SetFailSafeOption payload: a 2-byte delay, then one byte per
                // relay.
                failsafeDelayTime = data.u16()
                failsafeRelay1Status = data.u8(); failsafeRelay2Status = data.u8(); failsafeRelay3Status = data.u8(); failsafeRelay4Status = data.u8()
                failsafeRelay5Status = data.u8(); failsafeRelay6Status = data.u8(); failsafeRelay7Status = data.u8(); failsafeRelay8Status = data.u8()
            }
            59 -> deviceDebugMode = data.u8() // GetDebugModeEnabled
            61 -> deviceWiegandLedMode = data.u8() // GetWiegandLedMode
            63 -> radioHeartbeatValue = data.u16() // GetHeartbeatTime
            else -> if (command == ModuleCommand.ModuleCmd_GetSerialConfigs) readSerialConfigs(data) // not in the table
        }
    }

    private fun onTesterAnswer(command: TesterCommand, status: Int, data: Reader) {
        // TESTER_COMMAND maps ordinals to branch numbers like the other two tables.
        when (CommandSwitchMaps.TESTER_COMMAND[command.ordinal]) {
            1 -> data.version().let { (major, minor, build) -> // GetAppVersion
                moduleFirmwareAppVersionMajor = major; moduleFirmwareAppVersionMinor = minor
                deviceAppFirmwareVersion = "$major.$minor"; deviceAppFirmwareBuild = build
            }
            2 -> data.version().let { (major, minor, build) -> // GetBluetoothVersion
                moduleFirmwareBTVersionMajor = major; moduleFirmwareBTVersionMinor = minor
                deviceBTFirmwareVersion = "$major.$minor"; deviceBTFirmwareBuild = build
            }
            3 -> readVoltages(data) // GetVoltages
            4 -> readRelays(data.u8()) // GetRelayValues
            5, 11 -> readResetCauses(data) // GetResetCauses, ClearResetCauses
            6 -> deviceStatus = data.u8() // GetAppMode
            7 -> { // GetRegistration
                // A status byte, then the serial and two board strings, each a length byte
                // followed by that many UTF-8 bytes.
                testerRegistrationStatus = data.u8(); testerRegistrationSerial = data.text()
                registrationBoard1 = data.text(); registrationBoard2 = data.text()
            }
            8 -> deviceRuntime = data.u32() // GetRuntime
            12 -> { // OutputWiegand: what the tester output
                // A 26-bit frame comes back as 4 bytes after the 4-byte value, since (26 + 7) / 8
                // = 4.
                val bitCount = data.u8()
                operatingWiegandValue = data.u32()
                operatingWiegandBytes = data.hex((bitCount + 7) / 8)
            }
            16 -> scope.launch { delayedRefresh() } // FactoryReset
        }
    }

    private fun readVoltages(data: Reader) {
        // Two little-endian millivolt readings turned into volts: 12060 becomes 12.06.
        deviceVoltagePwr = roundToDecimals(data.u16() / 1000.0, 2)
        deviceVoltageBat = roundToDecimals(data.u16() / 1000.0, 2)
    }

    private fun readRelays(relays: Int) {
        // Bits 0 to 3 of the byte: 5 (binary 0101) sets central R1 and remote R1 to 1 and the
        // other two to 0.
        operatingCentralR1 = relays and 1
        operatingCentralR2 = (relays shr 1) and 1
        operatingRemoteR1 = (relays shr 2) and 1
        operatingRemoteR2 = (relays shr 3) and 1
    }

    private fun readOperatingValues(data: Reader) {
        // Taken before any field is read, so the hex string holds the whole data part.
        operatingValuesString = data.rest().toHexString()
        readRelays(data.u8())
        operatingRetriesMax = data.u8(); operatingRetriesNum = data.u8()
        // RSSI and SNR are signed, so a byte 0xB5 reads as -75.
        operatingRssiValue = data.s8(); operatingSnrValue = data.s8()
        operatingSuccess = data.u8(); deviceQos = data.u8()
        val bitCount = data.u8()
        operatingWiegandValue = data.u32()
        operatingWiegandBytes = data.hex((bitCount + 7) / 8)
    }

    private fun readResetCauses(data: Reader) {
        // One flag per bit, from bit 0 (power on) to bit 7 (wake from sleep): 0x21 means power on
        // and software reset.
        val bits = data.u8()
        resetPowerOn = bits and 1 != 0
        resetBrownOut = bits and 2 != 0
        resetExternalReset = bits and 4 != 0
        resetWatchdogTimer = bits and 8 != 0
        resetDeadmanTimer = bits and 16 != 0
        resetSoftwareReset = bits and 32 != 0
        resetWakeFromIdle = bits and 64 != 0
        resetWakeFromSleep = bits and 128 != 0
    }

    private fun readPairedId(id: String) {
        deviceRxUid = id
        // The all-zero id counts as no pairing and leaves an empty list.
        modulePairedSerials = if (id == UNPAIRED_ID) emptyList() else listOf(id)
    }

    private fun readSerialConfigs(data: Reader) {
        // 18 bytes per port, RS-232 then RS-485, the same layout setSerialConfigs sends; the hex
        // string holds all of them.
        moduleSerialConfigs = data.rest().toHexString()
        // The baud rate is 4 bytes little endian, so 115200 arrives as 00 C2 01 00.
        rs232Enabled = data.u8(); rs232BaudRate = data.u32().toInt(); rs232Parity = data.u8(); rs232StopBits = data.u8()
        rs232BlobTimeout = data.u16(); rs232BlobMaxSize = data.u16(); rs232OutputByteSpacing = data.u16()
        rs232AutoDetectBaudRate = data.u8(); rs232EchoLocal = data.u8(); rs232WaitForBlobTermChar = data.u8()
        rs232BlobTermChar = data.u8(); rs232IgnoreEcho = data.u8()
        rs485Enabled = data.u8(); rs485BaudRate = data.u32().toInt(); rs485Parity = data.u8(); rs485StopBits = data.u8()
        rs485BlobTimeout = data.u16(); rs485BlobMaxSize = data.u16(); rs485OutputByteSpacing = data.u16()
        rs485AutoDetectBaudRate = data.u8(); rs485EchoLocal = data.u8(); rs485WaitForBlobTermChar = data.u8()
        rs485BlobTermChar = data.u8(); rs485IgnoreEcho = data.u8()
    }

    // Settings and actions

    fun setHeartbeatTime(heartbeatTime: Int, callback: () -> Unit) {
        // Sent as 2 bytes with SetQosConfig; the callback runs once the heartbeat has been read
        // back from the module.
        pendingHeartbeat = heartbeatTime
        queue(Command.SetQosConfig, callback)
    }

    /**
     * Each flag is cut to one byte, and the answer carries both flags back into the fields.
     */
    fun setLedsEnabled(qosLedsEnabled: Int, powerLedsEnabled: Int, callback: () -> Unit) =
        queue(ModuleCommand.ModuleCmd_SetLedsEnabled, byteArrayOf(qosLedsEnabled.toByte(), powerLedsEnabled.toByte()), callback)

    fun setSerialConfigs(
        rs232Enabled: Int, rs232BaudRate: Int, rs232Parity: Int, rs232StopBits: Int, rs232BlobTimeout: Int, rs232BlobMaxSize: Int,
        rs232OutputByteSpacing: Int, rs232AutoDetectBaudRate: Int, rs232EchoLocal: Int, rs232WaitForBlobTermChar: Int, rs232BlobTermChar: Int,
        rs232IgnoreEcho: Int, rs485Enabled: Int, rs485BaudRate: Int, rs485Parity: Int, rs485StopBits: Int, rs485BlobTimeout: Int,
        rs485BlobMaxSize: Int, rs485OutputByteSpacing: Int, rs485AutoDetectBaudRate: Int, rs485EchoLocal: Int, rs485WaitForBlobTermChar: Int,
        rs485BlobTermChar: Int, rs485IgnoreEcho: Int, callback: () -> Unit
    ) {
        // Twelve values per port, in the order of the parameters.
        val ports = listOf(
            intArrayOf(rs232Enabled, rs232BaudRate, rs232Parity, rs232StopBits, rs232BlobTimeout, rs232BlobMaxSize, rs232OutputByteSpacing,
                rs232AutoDetectBaudRate, rs232EchoLocal, rs232WaitForBlobTermChar, rs232BlobTermChar, rs232IgnoreEcho),
            intArrayOf(rs485Enabled, rs485BaudRate, rs485Parity, rs485StopBits, rs485BlobTimeout, rs485BlobMaxSize, rs485OutputByteSpacing,
                rs485AutoDetectBaudRate, rs485EchoLocal, rs485WaitForBlobTermChar, rs485BlobTermChar, rs485IgnoreEcho))
        // Each port: enabled, baud rate (4 bytes), parity, stop bits, three 2-byte values, five 1-byte values
        val payload = ports.fold(ByteArray(0)) { bytes, p ->
            bytes + byteArrayOf(p[0].toByte()) + le(p[1], 4) + byteArrayOf(p[2].toByte(), p[3].toByte()) + le(p[4], 2) + le(p[5], 2) +
                le(p[6], 2) + ByteArray(5) { p[7 + it].toByte() }
        }
        // The two ports make 36 bytes, and the answer is parsed the same way as GetSerialConfigs.
        queue(ModuleCommand.ModuleCmd_SetSerialConfigs, payload, callback)
    }

    fun setWiegandLedMode(wiegandLedMode: Int, callback: () -> Unit) {
        pendingWiegandLedMode = wiegandLedMode
        queue(Command.SetWiegandLedMode, callback)
    }

    fun updateRadioSettings(
        radioMode: Int, powerAmp: Int, spreadingFactor: Int, bandwidth: Int, retryCount: Int, acksCount: Int, hoppingTable: Int, callback: () -> Unit
    ) {
        // Kept until SetRadioSettings is sent; the callback runs after GetRadioSettings reads them
        // back.
        pendingRadioSettings = intArrayOf(radioMode, powerAmp, spreadingFactor, bandwidth, retryCount, acksCount, hoppingTable)
        queue(Command.SetRadioSettings, callback)
    }

    fun setFailSafeOption(
        delay: Int, relay1: Int, relay2: Int, relay3: Int, relay4: Int, relay5: Int, relay6: Int, relay7: Int, relay8: Int, callback: () -> Unit
    ) {
        // Kept until SetFailSafeOption is sent; the callback runs after GetFailSafeOption reads
        // them back.
        pendingFailSafe = intArrayOf(delay, relay1, relay2, relay3, relay4, relay5, relay6, relay7, relay8)
        queue(Command.SetFailSafeOption, callback)
    }

    fun getDemoLength(callback: () -> Unit) = queue(ModuleCommand.ModuleCmd_GetDemoModeTime, callback = callback)

    fun getLastPacket(callback: () -> Unit) = queue(ModuleCommand.ModuleCmd_GetLastPacketTime, callback = callback)

    /**
     * Tester or module variant, picked from the advertised type.
     */
    fun getResetCauses(callback: () -> Unit) =
        if (isTester) queue(TesterCommand.TesterCmd_GetResetCauses, callback = callback)
        else queue(ModuleCommand.ModuleCmd_GetResetCauses, callback = callback)

    fun getPairResult(callback: () -> Unit) = queue(ModuleCommand.ModuleCmd_GetPairResult, callback = callback)

    fun getUnpairResult(callback: () -> Unit) = queue(ModuleCommand.ModuleCmd_GetUnpairResult, callback = callback)

    /**
     * Demo time goes as 2 bytes little endian: 300 is sent as 2C 01.
     */
    fun setDemoModeTime(length: Int) = queue(ModuleCommand.ModuleCmd_SetDemoModeTime, le(length, 2))

    /**
     * Only the low 8 bits of relays are sent; the answer refreshes the operating values.
     */
    fun setManualRelays(relays: Int) = queue(ModuleCommand.ModuleCmd_SetRelays, byteArrayOf(relays.toByte()))

    fun setDebugMode(mode: Int) {
        pendingDebugMode = mode
        // No callback is given, but GetDebugModeEnabled is still queued after the answer and
        // stores the new mode in deviceDebugMode.
        queue(Command.SetDebugModeEnabled)
    }

    /**
     * Based on the last value read: anything but 1, including no value read yet, sets 1.
     */
    fun toggleDebugMode() = setDebugMode(if (deviceDebugMode == 1) 0 else 1)

    fun setDeviceManualMode(mode: Int) = queue(ModuleCommand.ModuleCmd_SetManualMode, byteArrayOf(mode.toByte()))

    fun setDeviceWiegandEnabled(enabled: Int) = queue(ModuleCommand.ModuleCmd_SetWiegandEnabled, byteArrayOf(enabled.toByte()))

    /**
     * The scanned id is sent as the bytes its hex string gives; GetPairResult reads the outcome.
     */
    fun pair(scannedDeviceId: String) =
        queue(ModuleCommand.ModuleCmd_Pair, scannedDeviceId.ubyteArrayFromHexString().toByteArray())

    fun unpair() = queue(ModuleCommand.ModuleCmd_Unpair)

    fun doFactoryReset() = if (isTester) queue(TesterCommand.TesterCmd_FactoryReset) else queue(ModuleCommand.ModuleCmd_FactoryReset)

    fun clearResetCauses() =
        if (isTester) queue(TesterCommand.TesterCmd_ClearResetCauses) else queue(ModuleCommand.ModuleCmd_ClearResetCauses)

    fun resetAppBoard() =
        if (isTester) queue(TesterCommand.TesterCmd_ResetApplication) else queue(ModuleCommand.ModuleCmd_ResetApplication)

    /**
     * Four zero bytes; the answer carries the run time back into deviceRuntime.
     */
    fun resetRuntime() = queue(ModuleCommand.ModuleCmd_SetRunTime, le(0, 4))

    /**
     * The bit count, cut to one byte, goes before the frame bytes; the answer refreshes the
     * operating values, Wiegand bytes included.
     */
    fun setManualWiegand(bitCount: Int, wiegandData: ByteArray) =
        queue(ModuleCommand.ModuleCmd_OutputWiegand, byteArrayOf(bitCount.toByte()) + wiegandData)

    fun sendWiegandTesterData(bitCount: Int, wiegandData: ByteArray) =
        queue(TesterCommand.TesterCmd_OutputWiegand, byteArrayOf(bitCount.toByte()) + wiegandData)

    fun registerWiegandTester(registrarName: String, registrarCompany: String, registrarEmail: String, registrarPhone: String, serialNumber: String) {
        // The four fields are joined with the unit separator character and sent as UTF-8 with
        // RegisterName.
        pendingRegistrar = listOf(registrarName, registrarCompany, registrarEmail, registrarPhone).joinToString(FIELD_SEPARATOR)
        pendingSerial = serialNumber
        // Both group 1 commands go out before the tester read, since commandQueue is served first,
        // so the read shows the new registration.
        queue(Command.RegisterName)
        queue(Command.Register)
        queue(TesterCommand.TesterCmd_GetRegistration)
    }

    fun resetTesterRegistration() {
        // An empty serial sends Register with no payload.
        pendingSerial = ""
        queue(Command.Register)
        queue(TesterCommand.TesterCmd_GetRegistration)
    }

    /** Posts the device's status to the session API and logs the parsed answer. */
    fun pushCloudStatus() {
        val api = SessionApi(context)
        // Missing values go as empty strings, and the paired id read from the device wins over the
        // advertised one.
        val status = mapOf(
            "device_id" to deviceId, "device_uuid" to deviceUuid, "device_type" to mfgDeviceType, "paired_id" to (deviceRxUid ?: mfgPairedId),
            "app_version" to (deviceAppFirmwareVersion ?: ""), "radio_version" to (deviceRadioFirmwareVersion ?: ""),
            "bluetooth_version" to (deviceBTFirmwareVersion ?: ""), "runtime" to (deviceRuntime?.toString() ?: ""),
            "voltage_pwr" to (deviceVoltagePwr?.toString() ?: ""), "voltage_bat" to (deviceVoltageBat?.toString() ?: ""))
        // The response is only logged; no field of the device changes.
        api.postRequest(CLOUD_STATUS_ACTION, status, "") { response ->
            val (success, message, data) = api.parseResponse(response)
            log("SFFramework ($deviceId) - Cloud status: success=$success message=$message data=$data")
        }
    }

    // Firmware

    fun startBridgeFirmwareUpdate(firmwareType: String, firmwareFile: ByteArray, onComplete: () -> Unit, onFailure: () -> Unit) {
        // Both callbacks are kept until firmwareDone or firmwareFailed runs one of them.
        onFirmwareComplete = onComplete
        onFirmwareFailure = onFailure
        firmwareData = firmwareFile
        firmwareUpdateProgress = 0
        firmwareUpdateMessages.add("Starting $firmwareType firmware update")
        // File size in 4 bytes and row count in 2, least significant first: a 600-byte file sends
        // 58 02 00 00 03 00, since (600 + 255) / 256 = 3 rows.
        val start = le(firmwareFile.size, 4) + le((firmwareFile.size + ROW_SIZE - 1) / ROW_SIZE, 2)
        when (firmwareType) {
            FIRMWARE_APP -> { firmwareRadio = false; queue(ModuleCommand.ModuleCmd_AppStartFirmwareUpdate, start) }
            FIRMWARE_RADIO -> { firmwareRadio = true; queue(ModuleCommand.ModuleCmd_RadioStartFirmwareUpdate, start) }
            FIRMWARE_BLUETOOTH -> {
                // The device restarts in its bootloader; the scanner finds it by this record and
                // hands the file on to the DFU service
                val owner = scanner.get() ?: return firmwareFailed("No scanner")
                owner.payload = firmwareFile
                // startDfu compares the records of connected devices in the same way to find the
                // device that asked for the update.
                owner.dfuUuid = manufacturerData.drop(2).uppercase()
                owner.discoveryEnabled = true
                queue(ModuleCommand.ModuleCmd_StartBleBootloader)
            }
            else -> firmwareFailed("Unknown firmware type $firmwareType")
        }
    }

    /**
     * ROW_SIZE bytes for firmwareRow; the last row is shorter when the file size is not a multiple
     * of 256.
     */
    private fun firmwareRowBytes(): ByteArray =
        firmwareData.copyOfRange(firmwareRow * ROW_SIZE, minOf(firmwareData.size, (firmwareRow + 1) * ROW_SIZE))

    /**
     * The start and piece commands go straight into commandQueue and the end-row command into the
     * module queue; since commandQueue is served first, the end-row command goes out only after
     * every piece of the row. A full row takes 16 pieces.
     */
    private fun queueRow(row: Int) {
        firmwareRow = row
        val pieces = (firmwareRowBytes().size + PIECE_SIZE - 1) / PIECE_SIZE
        commandQueue.add(if (firmwareRadio) Command.DFU_RadioStartRow else Command.DFU_StartRow)
        repeat(pieces) { commandQueue.add(if (firmwareRadio) Command.DFU_RadioRowPiece else Command.DFU_RowPiece) }
        // The row number rides with the end-row command, and queue also sends the row's start
        // command.
        queue(if (firmwareRadio) ModuleCommand.ModuleCmd_RadioEndRow else ModuleCommand.ModuleCmd_AppEndRow, le(row, 2))
    }

    /**
     * Both callbacks are cleared, so a later flash or DFU answer cannot run them a second time.
     */
    private fun firmwareDone() {
        firmwareUpdateProgress = 100
        firmwareUpdateMessages.add("Firmware update complete")
        onFirmwareComplete?.invoke()
        onFirmwareComplete = null
        onFirmwareFailure = null
    }

    /**
     * Drops the firmware commands still waiting, so the queues go on with ordinary commands.
     */
    private fun firmwareFailed(message: String) {
        log("SFFramework ($deviceId) - $message")
        firmwareUpdateMessages.add(message)
        commandQueue.removeAll { it.name.startsWith("DFU_") }
        moduleCommandQueue.removeAll { it.name.contains("Row") || it.name.contains("FirmwareUpdate") }
        onFirmwareFailure?.invoke()
        onFirmwareComplete = null
        onFirmwareFailure = null
    }

    private fun startDfu(owner: SelsaFenBluetoothScanner, device: BluetoothDevice) {
        val file = File(context.cacheDir, "bluetooth-firmware.zip")
        // The file goes to the app's cache directory, where the DFU service reads it as a zip.
        file.writeBytes(owner.payload)
        // Cleared so that a later connect to this address takes the normal GATT path.
        owner.payload = ByteArray(0)
        log("SFFramework - Starting DFU of ${device.address}")
        // The device that asked for the update, found by the record it handed the scanner, shows the
        // progress and runs its callbacks
        val updated = owner.connectedDevices.values.firstOrNull { it !== this && it.manufacturerData.drop(2).uppercase() == owner.dfuUuid } ?: this
        // The listener is bound to the DFU device's address.
        DfuServiceListenerHelper.registerProgressListener(context, updated.dfuProgressListener, device.address)
        DfuServiceInitiator.createDfuNotificationChannel(context)
        // Bond information is not kept after the update.
        DfuServiceInitiator(device.address).setKeepBond(false).setZip(file.path).start(context, DfuService::class.java)
    }

    private val dfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            // Each progress step also adds a message line, so the list grows with every percent
            // reported.
            firmwareUpdateProgress = percent
            firmwareUpdateMessages.add("Uploading Bluetooth firmware - $percent%")
        }

        override fun onDfuCompleted(deviceAddress: String) {
            dfuEnded()
            firmwareDone()
        }

        override fun onDfuAborted(deviceAddress: String) {
            dfuEnded()
            firmwareFailed("Bluetooth firmware update aborted")
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            dfuEnded()
            firmwareFailed("Bluetooth firmware update failed: $message")
        }

        // The scanner stopped scanning for the DFU connection; it scans again so that the device is found back
        private fun dfuEnded() {
            DfuServiceListenerHelper.unregisterProgressListener(context, this)
            scanner.get()?.startScanning()
        }
    }

    /** Reads the fields of an answer in order; a field past the end reads as zero. */
    private class Reader(private val bytes: ByteArray) {
        private var position = 0
        /**
         * The position moves even past the end, so every later field also reads as zero.
         */
        private fun take(count: Int): ByteArray = ByteArray(count) { bytes.getOrElse(position + it) { 0 } }.also { position += count }
        fun u8(): Int = take(1)[0].toInt() and 0xFF
        fun s8(): Int = take(1)[0].toInt()
        fun u16(): Int = ByteBuffer.wrap(take(2)).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
        fun u32(): Long = ByteBuffer.wrap(take(4)).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
        /**
         * Read big endian, the ByteBuffer default, unlike u16 and u32.
         */
        fun u64(): Long = ByteBuffer.wrap(take(8)).long
        fun hex(count: Int): String = take(count).toHexString()
        /**
         * A length byte, then that many bytes as UTF-8; past the end the length reads 0 and the
         * text is empty.
         */
        fun text(): String = String(take(u8()), Charsets.UTF_8)
        /**
         * minOf keeps copyOfRange valid once the position has gone past the end.
         */
        fun rest(): ByteArray = bytes.copyOfRange(minOf(position, bytes.size), bytes.size)
        /**
         * Five bytes: major, minor, a 2-byte build and a chipset byte.
         */
        fun version(): List<Int> = listOf(u8(), u8(), u16(), u8())
    }

    companion object {
        /**
         * Commands are written to WRITE_UUID, and answers arrive as notifications on NOTIFY_UUID,
         * both under SERVICE_UUID.
         */
        val SERVICE_UUID: UUID = UUID.fromString("5f6d0001-6c73-6166-656e-000000000000")
        val WRITE_UUID: UUID = UUID.fromString("5f6d0002-6c73-6166-656e-000000000000")
        val NOTIFY_UUID: UUID = UUID.fromString("5f6d0003-6c73-6166-656e-000000000000")
        /**
         * The standard Client Characteristic Configuration descriptor, written to turn
         * notifications on.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Compared with the parsed device type without regard to case.
         */
        const val TESTER_TYPE = "0a"
        const val UNPAIRED_ID = "000000"
        const val FIRMWARE_APP = "app"
        const val FIRMWARE_RADIO = "radio"
        const val FIRMWARE_BLUETOOTH = "bluetooth"
        const val CLOUD_STATUS_ACTION = "device_status"
        const val FIELD_SEPARATOR = "\u001F"
        /**
         * ROW_SIZE / PIECE_SIZE gives 16 piece commands for each full row.
         */
        const val ROW_SIZE = 256
        const val PIECE_SIZE = 16
        const val ANSWER_TIMEOUT_MS = 3000L
        const val UPDATE_INTERVAL_MS = 100L
        /**
         * Flash states carried in the first data byte of a GetRadioUpdateStatus answer.
         */
        const val FLASH_DONE = 2
        const val FLASH_FAILED = 3
        /**
         * Sent in this order after refresh, device info first.
         */
        private val MODULE_READS = listOf(
            ModuleCommand.ModuleCmd_GetInfo, ModuleCommand.ModuleCmd_GetAppVersion, ModuleCommand.ModuleCmd_GetRadioVersion,
            ModuleCommand.ModuleCmd_GetBluetoothVersion, ModuleCommand.ModuleCmd_GetVoltageLevels, ModuleCommand.ModuleCmd_GetOperatingValues,
            ModuleCommand.ModuleCmd_GetResetCauses, ModuleCommand.ModuleCmd_GetLastPacketTime, ModuleCommand.ModuleCmd_GetHoppingTable,
            ModuleCommand.ModuleCmd_GetRunTime, ModuleCommand.ModuleCmd_GetPairingInfo, ModuleCommand.ModuleCmd_GetPowerOnTime,
            ModuleCommand.ModuleCmd_GetRadioSettings, ModuleCommand.ModuleCmd_GetLedsEnabled, ModuleCommand.ModuleCmd_GetFailSafeOption,
            ModuleCommand.ModuleCmd_GetDebugModeEnabled, ModuleCommand.ModuleCmd_GetWiegandLedMode, ModuleCommand.ModuleCmd_GetDemoModeTime,
            ModuleCommand.ModuleCmd_GetHeartbeatTime, ModuleCommand.ModuleCmd_GetWiegandEnabled, ModuleCommand.ModuleCmd_GetSerialConfigs)
        private val TESTER_READS = listOf(
            TesterCommand.TesterCmd_GetAppVersion, TesterCommand.TesterCmd_GetBluetoothVersion, TesterCommand.TesterCmd_GetVoltages,
            TesterCommand.TesterCmd_GetRelayValues, TesterCommand.TesterCmd_GetResetCauses, TesterCommand.TesterCmd_GetAppMode,
            TesterCommand.TesterCmd_GetRegistration, TesterCommand.TesterCmd_GetRuntime)

        /** value as count bytes, least significant first */
        private fun le(value: Int, count: Int): ByteArray = ByteArray(count) { (value shr (8 * it)).toByte() }
    }
}
