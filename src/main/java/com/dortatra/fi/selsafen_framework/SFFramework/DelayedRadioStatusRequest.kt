/*
 * Waits three seconds, then queues a radio update status request.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

import kotlinx.coroutines.delay

suspend fun SFDevice.delayedRadioStatusRequest(){
    delay(3000)
    this.commandQueue.add(DeviceCommands.Command.GetRadioUpdateStatus)
}
