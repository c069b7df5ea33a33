/*
 * Waits a second, logs flash progress as a percentage, then queues another status request.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

import kotlinx.coroutines.delay

suspend fun SFDevice.firmwareFlashProgress(){
    delay(1000)

    // The status value counts 800-byte blocks already written
    var percent = (this.radioUpdateStatus.hexaToDecimal() * 800 * 100) / this.firmwareData.size
    // Clamped because the last block may be partial: 3 blocks over 2000 bytes gives 120.
    if(percent > 100){
        percent = 100
    }

    this.log("SFFramework (${this.deviceId}) - Flashing Firmware - $percent%")
    this.commandQueue.add(DeviceCommands.Command.GetRadioUpdateStatus)

}
