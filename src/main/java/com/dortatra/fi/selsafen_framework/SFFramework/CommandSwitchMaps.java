/*
 * Builds four int tables, one per command enum, that map an enum constant's ordinal to a small
 * case number starting at 1, so a switch can branch on plain ints. Each array is sized from its
 * enum's values() when the class loads, and any constant that gets no assignment below keeps
 * Java's default of 0. One command can carry different numbers in different tables, so a number
 * only means something when read against the table it came from.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

// Ordinal lookup tables used by switches over the command enums.
public final class CommandSwitchMaps {
    /**
     * This table is allocated in its declaration, which runs before the static block, so the block
     * can write into it at once; the other three tables are allocated inside the block. Only five
     * Command constants get an entry here, numbered 1 to 5, so every other Command reads 0 from
     * this table.
     */
    public static final int[] COMMAND_SETTINGS = new int[DeviceCommands.Command.values().length];
    /**
     * Assigned once in the static block and filled with nineteen Command entries numbered 1 to 19.
     */
    public static final int[] COMMAND;
    /**
     * Indexed by ModuleCommand ordinals, not Command ordinals, and filled with 64 entries numbered
     * 1 to 64.
     */
    public static final int[] MODULE_COMMAND;
    /**
     * Indexed by TesterCommand ordinals and filled with 18 entries numbered 1 to 18.
     */
    public static final int[] TESTER_COMMAND;

    static {
        // The ordinal is read when this class initializes, so reordering the enum's constants does
        // not break the mapping; only adding or removing lines here changes it. Example: if
        // SetQosConfig had ordinal 7, index 7 of this array would hold 3, and a switch reading
        // COMMAND_SETTINGS[7] would take case 3.
        COMMAND_SETTINGS[DeviceCommands.Command.SetDebugModeEnabled.ordinal()] = 1;
        COMMAND_SETTINGS[DeviceCommands.Command.SetRadioSettings.ordinal()] = 2;
        COMMAND_SETTINGS[DeviceCommands.Command.SetQosConfig.ordinal()] = 3;
        COMMAND_SETTINGS[DeviceCommands.Command.SetWiegandLedMode.ordinal()] = 4;
        COMMAND_SETTINGS[DeviceCommands.Command.SetFailSafeOption.ordinal()] = 5;
        // A blank final field must be assigned exactly once before it is used, so this allocation
        // has to come before the writes that follow and is the only place the reference is set.
        COMMAND = new int[DeviceCommands.Command.values().length];
        COMMAND[DeviceCommands.Command.DFU_StartRow.ordinal()] = 1;
        COMMAND[DeviceCommands.Command.DFU_RowPiece.ordinal()] = 2;
        // SetRadioSettings maps to 3 here but to 2 in COMMAND_SETTINGS, and SetQosConfig maps to 4
        // here but to 3 there; a switch built on this table must use this table's numbers.
        COMMAND[DeviceCommands.Command.SetRadioSettings.ordinal()] = 3;
        COMMAND[DeviceCommands.Command.SetQosConfig.ordinal()] = 4;
        COMMAND[DeviceCommands.Command.DFU_RadioStartRow.ordinal()] = 5;
        COMMAND[DeviceCommands.Command.DFU_RadioRowPiece.ordinal()] = 6;
        COMMAND[DeviceCommands.Command.RegisterName.ordinal()] = 7;
        COMMAND[DeviceCommands.Command.RegisterBoard1.ordinal()] = 8;
        COMMAND[DeviceCommands.Command.RegisterBoard2.ordinal()] = 9;
        COMMAND[DeviceCommands.Command.Register.ordinal()] = 10;
        COMMAND[DeviceCommands.Command.ForceNextPair.ordinal()] = 11;
        COMMAND[DeviceCommands.Command.SetFailSafeOption.ordinal()] = 12;
        COMMAND[DeviceCommands.Command.SetDebugModeEnabled.ordinal()] = 13;
        COMMAND[DeviceCommands.Command.StartMsgPacket.ordinal()] = 14;
        COMMAND[DeviceCommands.Command.PacketMsgPiece.ordinal()] = 15;
        COMMAND[DeviceCommands.Command.SetCriticalBluetooth.ordinal()] = 16;
        COMMAND[DeviceCommands.Command.SetWiegandLedMode.ordinal()] = 17;
        COMMAND[DeviceCommands.Command.SetSerialSettings.ordinal()] = 18;
        COMMAND[DeviceCommands.Command.SetDemoModeTime.ordinal()] = 19;
        // This table is sized from ModuleCommand, a separate enum, so looking it up with a Command
        // ordinal would give an unrelated number or an index outside the array.
        MODULE_COMMAND = new int[DeviceCommands.ModuleCommand.values().length];
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetRadioVersion.ordinal()] = 1;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetAppVersion.ordinal()] = 2;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetBluetoothVersion.ordinal()] = 3;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetBootloaderInfo.ordinal()] = 4;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetRegistration.ordinal()] = 5;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetVoltageLevels.ordinal()] = 6;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetOperatingValues.ordinal()] = 7;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetResetCauses.ordinal()] = 8;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetLastPacketTime.ordinal()] = 9;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetRadioUpdateStatus.ordinal()] = 10;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetHoppingTable.ordinal()] = 11;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetRunTime.ordinal()] = 12;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetPairingInfo.ordinal()] = 13;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetPowerOnTime.ordinal()] = 14;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetAnalogData.ordinal()] = 15;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetRegionCodes.ordinal()] = 16;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SecurityHash.ordinal()] = 17;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_FactoryReset.ordinal()] = 18;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_Register.ordinal()] = 19;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_ResetApplication.ordinal()] = 20;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_Pair.ordinal()] = 21;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetPairResult.ordinal()] = 22;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_Unpair.ordinal()] = 23;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetUnpairResult.ordinal()] = 24;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_ClearResetCauses.ordinal()] = 25;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetRunTime.ordinal()] = 26;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetInfo.ordinal()] = 27;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetRelays.ordinal()] = 28;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_OutputWiegand.ordinal()] = 29;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_RadioStartFirmwareUpdate.ordinal()] = 30;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_RadioStartRow.ordinal()] = 31;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_RadioRowPiece.ordinal()] = 32;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_RadioEndRow.ordinal()] = 33;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_RadioFinishFirmwareUpdate.ordinal()] = 34;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_AppStartFirmwareUpdate.ordinal()] = 35;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_AppStartRow.ordinal()] = 36;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_AppRowPiece.ordinal()] = 37;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_AppEndRow.ordinal()] = 38;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_AppFinishFirmwareUpdate.ordinal()] = 39;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_StartBleBootloader.ordinal()] = 40;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetActivated.ordinal()] = 41;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetRadioSettings.ordinal()] = 42;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetLedsEnabled.ordinal()] = 43;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetFailSafeOption.ordinal()] = 44;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetDebugModeEnabled.ordinal()] = 45;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetQuietMode.ordinal()] = 46;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetWiegandLedMode.ordinal()] = 47;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetDemoModeTime.ordinal()] = 48;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetHeartbeatTime.ordinal()] = 49;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetWiegandEnabled.ordinal()] = 50;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetManualMode.ordinal()] = 51;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetAnalogConfigs.ordinal()] = 52;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetOSDPEnabled.ordinal()] = 53;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_SetSerialConfigs.ordinal()] = 54;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetActivated.ordinal()] = 55;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetRadioSettings.ordinal()] = 56;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetLedsEnabled.ordinal()] = 57;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetFailSafeOption.ordinal()] = 58;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetDebugModeEnabled.ordinal()] = 59;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetQuietMode.ordinal()] = 60;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetWiegandLedMode.ordinal()] = 61;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetDemoModeTime.ordinal()] = 62;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetHeartbeatTime.ordinal()] = 63;
        MODULE_COMMAND[DeviceCommands.ModuleCommand.ModuleCmd_GetWiegandEnabled.ordinal()] = 64;
        // Because the length follows values(), a TesterCommand constant added to the enum without
        // a line here still fits in the array and reads 0.
        TESTER_COMMAND = new int[DeviceCommands.TesterCommand.values().length];
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetAppVersion.ordinal()] = 1;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetBluetoothVersion.ordinal()] = 2;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetVoltages.ordinal()] = 3;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetRelayValues.ordinal()] = 4;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetResetCauses.ordinal()] = 5;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetAppMode.ordinal()] = 6;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetRegistration.ordinal()] = 7;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_GetRuntime.ordinal()] = 8;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_SecurityHash.ordinal()] = 9;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_ResetApplication.ordinal()] = 10;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_ClearResetCauses.ordinal()] = 11;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_OutputWiegand.ordinal()] = 12;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_ChangeMode.ordinal()] = 13;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_SubscribeToValues.ordinal()] = 14;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_Register.ordinal()] = 15;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_FactoryReset.ordinal()] = 16;
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_LCDPrintLine1.ordinal()] = 17;
        // Within each table the numbers run from 1 without gaps or repeats, so the highest number
        // equals the count of assigned entries: 5, 19, 64 and 18.
        TESTER_COMMAND[DeviceCommands.TesterCommand.TesterCmd_LCDPrintLine2.ordinal()] = 18;
    }
}
