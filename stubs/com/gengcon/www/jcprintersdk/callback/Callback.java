// Stand-in for the printer SDK's link callback.
package com.gengcon.www.jcprintersdk.callback;

public interface Callback {
  void onConnectSuccess(String address, int type);

  void onDisConnect();

  void onRibbonRfidReadStatus(int ribbonRfidReadStatus);

  void onRibbonStatus(int ribbonStatus);

  void onPaperStatus(int paperStatus);

  void onCoverStatus(int coverStatus);

  void onFirmErrors();

  void onRfidReadStatus(int rfidReadStatus);

  void onElectricityChange(int powerLevel);
}
