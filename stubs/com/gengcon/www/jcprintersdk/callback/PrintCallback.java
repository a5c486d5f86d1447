// Stand-in for the printer SDK's print-job callback.
package com.gengcon.www.jcprintersdk.callback;

import java.util.HashMap;

public interface PrintCallback {
  void onBufferFree(int pageIndex, int bufferSize);

  void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> data);

  void onError(int errorCode);

  void onError(int errorCode, int printState);

  void onPause(boolean success);

  void onPausing();

  void onResume(boolean success);

  void onCancelJob(boolean success);
}
