/*
 * Starts the Capacitor web app with the backup-file and device-calendar plugins registered, so its
 * JavaScript can call both.
 */
package com.garmevan.smartcalendar;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Custom plugins are registered before super.onCreate.
    registerPlugin(BackupFilePlugin.class);
    registerPlugin(DeviceCalendarPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
