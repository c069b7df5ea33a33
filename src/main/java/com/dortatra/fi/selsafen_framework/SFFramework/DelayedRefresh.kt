/*
 * Waits one second without blocking a thread, then refreshes the device.
 */
package com.dortatra.fi.selsafen_framework.SFFramework

import kotlinx.coroutines.delay

suspend fun SFDevice.delayedRefresh(){
    delay(1000)
    this.refresh()
}
