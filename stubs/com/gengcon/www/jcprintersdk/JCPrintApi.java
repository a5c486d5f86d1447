// Stand-in for the NIIMBOT label-printer SDK (a device SDK that no registry serves). It simulates
// Bluetooth label printers: the Dart side (a test, the README example) sets which are in range.
// Its callbacks come from a thread of its own, never inside the call that caused them.
package com.gengcon.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;
import com.gengcon.www.jcprintersdk.bean.PrinterDevice;
import com.gengcon.www.jcprintersdk.callback.Callback;
import com.gengcon.www.jcprintersdk.callback.PrintCallback;
import com.gengcon.www.jcprintersdk.callback.ScanCallback;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JCPrintApi {
  private static final int NOT_CONNECTED = -1;
  private static final Map<String, String> namesByAddress = new LinkedHashMap<>();
  private static volatile long pageMillis;
  private static JCPrintApi instance;

  private final ScheduledExecutorService device =
      Executors.newSingleThreadScheduledExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "jc-printer-device");
            thread.setDaemon(true);
            return thread;
          });
  private Callback callback;
  private String connectedAddress;
  private int scanGeneration;
  private int jobGeneration;
  private PrintCallback job;
  private int totalPages;
  private int committedPages;

  /** Dart side: the printers in range, each name by its address. */
  public static synchronized void setPrintersInRange(Map<String, String> printers) {
    namesByAddress.clear();
    namesByAddress.putAll(printers);
  }

  /** Dart side: how long a printer takes to feed or print one label (0 at first). */
  public static void setPageMillis(long millis) {
    pageMillis = millis;
  }

  public static synchronized JCPrintApi getInstance(Callback callback) {
    if (instance == null) instance = new JCPrintApi();
    instance.callback = callback;
    return instance;
  }

  public boolean initSdk(Application application) {
    return application != null;
  }

  public int initDefaultImageLibrarySettings(String fontPath, String defaultFont) {
    return 0;
  }

  /** Drops the link; a printer that was connected reports onDisConnect. */
  public synchronized void close() {
    jobGeneration++;
    job = null;
    if (connectedAddress == null) return;
    connectedAddress = null;
    Callback link = callback;
    device.execute(link::onDisConnect);
  }

  /**
   * The seconds argument is ignored, and the printers set in range are reported without a
   * Bluetooth search, where the real SDK scans over Bluetooth.
   */
  public void scanBluetoothPrinter(int seconds, ScanCallback scanCallback) {
    Map<String, String> inRange;
    int scan;
    synchronized (JCPrintApi.class) {
      inRange = new LinkedHashMap<>(namesByAddress);
    }
    synchronized (this) {
      scan = ++scanGeneration;
    }
    for (Map.Entry<String, String> printer : inRange.entrySet()) {
      PrinterDevice found = new PrinterDevice(printer.getValue(), printer.getKey());
      device.execute(() -> { if (isScan(scan)) scanCallback.onScan(found); });
    }
    device.execute(() -> { if (isScan(scan)) scanCallback.onFinish(); });
  }

  public synchronized void stopScanPrinter(int type) {
    scanGeneration++;
  }

  /** 0 when a printer in range answers at {@code address}. */
  public int connectBluetoothPrinter(String address) {
    synchronized (JCPrintApi.class) {
      if (!namesByAddress.containsKey(address)) return NOT_CONNECTED;
    }
    synchronized (this) {
      connectedAddress = address;
      Callback link = callback;
      device.execute(() -> link.onConnectSuccess(address, 0));
    }
    return 0;
  }

  /** 0 while a printer is connected. */
  public synchronized int isConnection() {
    return connectedAddress != null ? 0 : NOT_CONNECTED;
  }

  public synchronized void setTotalPrintQuantity(int total) {
    totalPages = total;
  }

  /** The printer feeds the first label, then asks for page 1. */
  public synchronized void startPrintJob(
      int density, int paperType, int printMode, PrintCallback printCallback) {
    job = printCallback;
    committedPages = 0;
    int generation = ++jobGeneration;
    later(generation, () -> printCallback.onBufferFree(1, 1));
  }

  /** Prints the page, confirms it, then asks for the next one while pages remain. */
  public synchronized void commitImageData(
      int rotate, Bitmap image, float width, float height, int quantity,
      int marginTop, int marginLeft, int marginBottom, int marginRight, String rfid) {
    if (job == null) return;
    PrintCallback printCallback = job;
    int page = ++committedPages;
    int total = totalPages;
    later(jobGeneration, () -> {
      printCallback.onProgress(page, quantity, new HashMap<>());
      if (page < total) printCallback.onBufferFree(page + 1, 1);
    });
  }

  public synchronized boolean endPrintJob() {
    jobGeneration++;
    job = null;
    return true;
  }

  public synchronized boolean cancelJob() {
    PrintCallback printCallback = job;
    jobGeneration++;
    job = null;
    if (printCallback != null) device.execute(() -> printCallback.onCancelJob(true));
    return true;
  }

  public synchronized void resumePrint() {
    PrintCallback printCallback = job;
    if (printCallback != null) device.execute(() -> printCallback.onResume(true));
  }

  private synchronized boolean isScan(int scan) {
    return scan == scanGeneration;
  }

  private void later(int generation, Runnable step) {
    device.schedule(
        () -> {
          synchronized (this) {
            if (generation != jobGeneration) return;
          }
          step.run();
        },
        pageMillis,
        TimeUnit.MILLISECONDS);
  }
}
