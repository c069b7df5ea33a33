/*
 * Holds three enums, one per group, whose constants carry the code byte that follows the group
 * byte in a frame; the group is a fixed getter on each enum rather than a value stored per
 * constant.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

/**
 * The commands a device takes, each with its code on the wire. A frame is
 * [group][code][payload]: group 1 goes to the Bluetooth chip, 2 to the radio module and 3 to a
 * Wiegand tester. The device answers [group][code][status][data], status 0 meaning accepted.
 */
interface DeviceCommands {
    /**
     * Codes 1 to 20 in declaration order. SFDevice picks its branches through CommandSwitchMaps
     * tables indexed by ordinal, so moving or inserting a constant shifts the index those lookups
     * use, and not only its code.
     */
    enum class Command(val code: Int) {
        DFU_StartRow(1), DFU_RowPiece(2), SetRadioSettings(3), SetQosConfig(4),
        DFU_RadioStartRow(5), DFU_RadioRowPiece(6), RegisterName(7), RegisterBoard1(8),
        RegisterBoard2(9), Register(10), ForceNextPair(11), SetFailSafeOption(12),
        SetDebugModeEnabled(13), StartMsgPacket(14), PacketMsgPiece(15), SetCriticalBluetooth(16),
        SetWiegandLedMode(17), SetSerialSettings(18), SetDemoModeTime(19), GetRadioUpdateStatus(20);

        /**
         * Sent as the first frame byte and compared with the first byte of the answer. Group and
         * code must both stay at or below 127, because SFDevice compares them with the answer's
         * bytes read as signed values; a code of 200 would never match.
         */
        val group: Int get() = 1
    }

    /**
     * Codes 1 to 65. The codes of the app and radio start-row and row-piece commands also travel
     * as the first payload byte of the group 1 DFU row commands.
     */
    enum class ModuleCommand(val code: Int) {
        ModuleCmd_GetRadioVersion(1), ModuleCmd_GetAppVersion(2), ModuleCmd_GetBluetoothVersion(3),
        ModuleCmd_GetBootloaderInfo(4), ModuleCmd_GetRegistration(5), ModuleCmd_GetVoltageLevels(6),
        ModuleCmd_GetOperatingValues(7), ModuleCmd_GetResetCauses(8), ModuleCmd_GetLastPacketTime(9),
        ModuleCmd_GetRadioUpdateStatus(10), ModuleCmd_GetHoppingTable(11), ModuleCmd_GetRunTime(12),
        ModuleCmd_GetPairingInfo(13), ModuleCmd_GetPowerOnTime(14), ModuleCmd_GetAnalogData(15),
        ModuleCmd_GetRegionCodes(16), ModuleCmd_SecurityHash(17), ModuleCmd_FactoryReset(18),
        ModuleCmd_Register(19), ModuleCmd_ResetApplication(20), ModuleCmd_Pair(21),
        ModuleCmd_GetPairResult(22), ModuleCmd_Unpair(23), ModuleCmd_GetUnpairResult(24),
        ModuleCmd_ClearResetCauses(25), ModuleCmd_SetRunTime(26), ModuleCmd_GetInfo(27),
        ModuleCmd_SetRelays(28), ModuleCmd_OutputWiegand(29), ModuleCmd_RadioStartFirmwareUpdate(30),
        ModuleCmd_RadioStartRow(31), ModuleCmd_RadioRowPiece(32), ModuleCmd_RadioEndRow(33),
        ModuleCmd_RadioFinishFirmwareUpdate(34), ModuleCmd_AppStartFirmwareUpdate(35),
        ModuleCmd_AppStartRow(36), ModuleCmd_AppRowPiece(37), ModuleCmd_AppEndRow(38),
        ModuleCmd_AppFinishFirmwareUpdate(39), ModuleCmd_StartBleBootloader(40),
        ModuleCmd_SetActivated(41), ModuleCmd_SetRadioSettings(42), ModuleCmd_SetLedsEnabled(43),
        ModuleCmd_SetFailSafeOption(44), ModuleCmd_SetDebugModeEnabled(45), ModuleCmd_SetQuietMode(46),
        ModuleCmd_SetWiegandLedMode(47), ModuleCmd_SetDemoModeTime(48), ModuleCmd_SetHeartbeatTime(49),
        ModuleCmd_SetWiegandEnabled(50), ModuleCmd_SetManualMode(51), ModuleCmd_SetAnalogConfigs(52),
        ModuleCmd_SetOSDPEnabled(53), ModuleCmd_SetSerialConfigs(54), ModuleCmd_GetActivated(55),
        ModuleCmd_GetRadioSettings(56), ModuleCmd_GetLedsEnabled(57), ModuleCmd_GetFailSafeOption(58),
        ModuleCmd_GetDebugModeEnabled(59), ModuleCmd_GetQuietMode(60), ModuleCmd_GetWiegandLedMode(61),
        ModuleCmd_GetDemoModeTime(62), ModuleCmd_GetHeartbeatTime(63), ModuleCmd_GetWiegandEnabled(64),
        ModuleCmd_GetSerialConfigs(65);

        val group: Int get() = 2
    }

    /**
     * The group SFDevice uses instead of ModuleCommand when the advertised device type equals the
     * tester type; its codes overlap the other groups, so only the group byte tells them apart.
     */
    enum class TesterCommand(val code: Int) {
        TesterCmd_GetAppVersion(1), TesterCmd_GetBluetoothVersion(2), TesterCmd_GetVoltages(3),
        TesterCmd_GetRelayValues(4), TesterCmd_GetResetCauses(5), TesterCmd_GetAppMode(6),
        TesterCmd_GetRegistration(7), TesterCmd_GetRuntime(8), TesterCmd_SecurityHash(9),
        TesterCmd_ResetApplication(10), TesterCmd_ClearResetCauses(11), TesterCmd_OutputWiegand(12),
        TesterCmd_ChangeMode(13), TesterCmd_SubscribeToValues(14), TesterCmd_Register(15),
        TesterCmd_FactoryReset(16), TesterCmd_LCDPrintLine1(17), TesterCmd_LCDPrintLine2(18);

        val group: Int get() = 3
    }
}
