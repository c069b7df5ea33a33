/*
 * A mutable holder for one scan result: name, address, service name and signal strength, each with
 * a getter and setter.
 */
package com.dortatra.fi.selsafen_framework.SFFramework;

public class ScanResultInfo {

    /**
     * The text fields start empty rather than null, so a field that is never set reads as an empty
     * string.
     */
    private String deviceName = "";
    private String deviceAddress = "";
    private String serviceName = "";
    /**
     * -1 marks "no reading yet"; the setter accepts null as well, so getRssi can return null.
     */
    private Integer rssi = -1;

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final String getDeviceAddress() {
        return this.deviceAddress;
    }

    public final String getServiceName() {
        return this.serviceName;
    }

    public final Integer getRssi() {
        return this.rssi;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public final void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public final void setRssi(Integer rssi) {
        this.rssi = rssi;
    }
}
