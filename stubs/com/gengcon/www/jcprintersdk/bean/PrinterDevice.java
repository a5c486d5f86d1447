// Stand-in for the printer SDK's PrinterDevice: a printer found by a scan.
package com.gengcon.www.jcprintersdk.bean;

public class PrinterDevice {
  private final String deviceName;
  private final String deviceAddress;

  public PrinterDevice(String deviceName, String deviceAddress) {
    this.deviceName = deviceName;
    this.deviceAddress = deviceAddress;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getDeviceAddress() {
    return deviceAddress;
  }
}
