/*
 * Provides static accessors for device identifiers, mostly read through GreeCore's context, so
 * GreeCore.initialize must have run or getInstance throws. The Android ID, MAC address, IMEI and
 * SIM operator are cached in static fields once a non-null value is read; the serial is cached on
 * first call. The network operator and the root check are evaluated on every call, and getUuid
 * reads the DataStore each time.
 */
package net.talveren.android.tracker.core;

import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

import net.talveren.android.tracker.data.DataStore;
import net.talveren.android.tracker.request.MetaBuilder;

public final class DeviceInfo
{
  private static String androidId = null;
  private static String macAddress = null;
  private static String imei = null;
  private static String simOperator = null;
  private static String serial = null;

  public static String getMacAddress() {
    if (macAddress == null) {
      // Without ACCESS_WIFI_STATE the result is null, and because the cache stays null, the
      // permission is checked again on the next call.
      boolean hasPermission = (GreeCore.getInstance().getContext().checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED);

      String address = null;

      if (!hasPermission) {
        macAddress = address;
      }
      else {
        WifiManager wifiManager = (WifiManager)GreeCore.getInstance().getContext().getSystemService("wifi");

        WifiInfo info = wifiManager.getConnectionInfo();

        address = info.getMacAddress();

        // emulator without a MAC address
        if ((address == null) && (Build.BRAND.startsWith("generic")) && (Build.DEVICE.startsWith("generic"))) {
          address = "ff:ff:ff:ff:ff:ff";
        }

        macAddress = address;
      }
    }
    return macAddress;
  }

  public static boolean isRooted() {
    // Returns true if the "enableFakeRootedDevice" config param is exactly "true", if either su
    // path exists, or if the named package is installed; the checks stop at the first match, in
    // that order.
    return ("true".equals(CoreData.getParam("enableFakeRootedDevice"))) || (new File("/system/bin/su").exists()) || (new File("/system/app/Superuser.apk").exists()) || (MetaBuilder.getPackageInfo(GreeCore.getInstance().getContext(), "com.noshufou.android.su") != null);
  }

  public static String getAndroidId()
  {
    if (androidId == null) {
      androidId = Settings.Secure.getString(GreeCore.getInstance().getContext().getContentResolver(), "android_id");
    }

    return androidId;
  }

  public static String getUuid() {
    // The new UUID is not stored here, so repeated calls return different values until something
    // writes "uuid" back, as TrackerConfig.sendDeviceInfo does.
    String uuid = ((DataStore)ServiceLocator.get(DataStore.class)).getString("uuid");
    if ((uuid == null) || (uuid.equals("")))
      uuid = UUID.randomUUID().toString();
    return uuid;
  }

  public static String getDeviceId()
  {
    String deviceId;
    // Without the phone-state permission this returns null without touching the telephony service;
    // with it, the first non-null id read is cached for later calls.
    if (!MetaBuilder.hasPhoneStatePermission()) {
      deviceId = null;
    }
    else {
      if (imei == null) {
        TelephonyManager telephonyManager = (TelephonyManager)GreeCore.getInstance().getContext().getSystemService("phone");

        imei = telephonyManager.getDeviceId();
      }
      deviceId = imei;
    }
    return deviceId;
  }

  public static String getNetworkOperator()
  {
    if (!MetaBuilder.hasPhoneStatePermission()) {
      return null;
    }
    TelephonyManager telephonyManager = (TelephonyManager)GreeCore.getInstance().getContext().getSystemService("phone");

    return telephonyManager.getNetworkOperator();
  }

  public static String getSimOperator() {
    String sim;
    if (!MetaBuilder.hasPhoneStatePermission()) {
      sim = null;
    }
    else {
      if (simOperator == null) {
        TelephonyManager telephonyManager = (TelephonyManager)GreeCore.getInstance().getContext().getSystemService("phone");

        simOperator = telephonyManager.getSimOperator();
      }
      sim = simOperator;
    }
    return sim;
  }

  public static String getSerial() {
    if (serial == null) {
      serial = Build.SERIAL;
    }
    return serial;
  }
}
