// Stand-in for the printer SDK's scan callback.
package com.gengcon.www.jcprintersdk.callback;

import com.gengcon.www.jcprintersdk.bean.PrinterDevice;

public interface ScanCallback {
  void onScan(PrinterDevice device);

  void onFinish();
}
