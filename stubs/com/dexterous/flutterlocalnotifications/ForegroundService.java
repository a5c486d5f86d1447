// Stand-in for flutter_local_notifications' ForegroundService (a Flutter plugin class that no
// registry serves): a plain Service that binds nothing.
package com.dexterous.flutterlocalnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike the plugin's service, this one never calls startForeground when started.
 */
public class ForegroundService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
