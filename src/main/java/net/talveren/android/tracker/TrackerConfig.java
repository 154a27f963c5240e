/*
 * Provides static setup and profile helpers for the tracker. initialize must run first: it keeps
 * the application context, opens the "Gree" preferences, reads key/text pairs from the app's
 * gree_dist_configuration XML resource, passes them to GreeCore.initialize (which also starts
 * ServiceLocator), and forwards any saved user id to the GreeServiceTracker singleton.
 * sendDeviceInfo and the gender and birthday setters then write profile values into the DataStore
 * obtained from ServiceLocator.
 */
package net.talveren.android.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.android.tracker.core.DeviceInfo;
import net.talveren.android.tracker.core.GreeCore;
import net.talveren.android.tracker.core.ServiceLocator;
import net.talveren.android.tracker.data.DataStore;

import org.xmlpull.v1.XmlPullParser;

final class TrackerConfig
{
  private static SharedPreferences prefs;
  private static Context appContext;
  /**
   * This is a static field because SharedPreferences holds registered listeners only weakly; a
   * listener with no other reference could be garbage collected and stop receiving changes.
   */
  static SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener();

  public static void setGender(int gender) {
    getProfileStore().putInt("gender", gender);
  }

  public static void setBirthday(String birthday) {
    getProfileStore().putString("birthday", birthday);
  }

  private static DataStore getProfileStore() {
    return (DataStore)ServiceLocator.get(DataStore.class);
  }
  public static boolean initialize(Context context) {
    appContext = context;
    // The same "Gree" preferences file is read by GreeCore.getUserId.
    prefs = context.getSharedPreferences("Gree", Context.MODE_PRIVATE);
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);

    TreeMap config = new TreeMap();
    String packageName = appContext.getPackageName();
    // getIdentifier returns 0 when the resource is missing, so getXml throws and loadConfigXml
    // reports failure; GreeCore then gets an empty map, because initialize ignores that result and
    // returns true.
    int xmlResId = appContext.getResources().getIdentifier("gree_dist_configuration", "xml", packageName);
    loadConfigXml(config, xmlResId);
    GreeCore.initialize(context, config);

    String userId = prefs.getString("userid", "");
    if (!TextUtils.isEmpty(userId)) {
      GreeServiceTracker.getInstance().setUserId(userId);
    }
    return true;
  }

  public static boolean sendDeviceInfo(String consumerKey)
  {
    getProfileStore().putString("androidid", DeviceInfo.getAndroidId());

    String id = DeviceInfo.getMacAddress();

    if (id != null) {
      getProfileStore().putString("mac", id);
    }
    id = DeviceInfo.getDeviceId();
    if (id != null) {
      getProfileStore().putString("adsn", id);
    }

    // getUuid reuses the stored "uuid" or makes a new random one; writing it back here makes later
    // getUuid calls return this same value.
    getProfileStore().putString("uuid", DeviceInfo.getUuid());

    getProfileStore().putString("consumer_key", consumerKey);
    try
    {
      // If the package lookup fails, "0.0.0" is stored as the version.
      PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

      getProfileStore().putString("app_version", packageInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      getProfileStore().putString("app_version", "0.0.0");
    }
    return true;
  }

  /**
   * Pairs each start tag with the next text event and puts tag name → text into the map, then
   * clears the pending name. For <config><developmentMode>true</developmentMode></config>, the
   * inner start tag replaces "config", so only "developmentMode" → "true" is stored. The method
   * returns false if the resource can't be opened or parsing throws, and entries read before an
   * error stay in the map.
   */
  private static boolean loadConfigXml(TreeMap<String, String> map, int xmlResId) {
    XmlResourceParser parser = null;

    boolean success = true;
    String tagName = null;
    try
    {
      parser = appContext.getResources().getXml(xmlResId);
    }
    catch (Exception e)
    {
      success = false;
    }
    if (parser != null) {
      try {
        int eventType = parser.getEventType();
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
          if (eventType == XmlPullParser.START_TAG) {
            tagName = parser.getName();
          }
          else if ((parser.getEventType() == XmlPullParser.TEXT) && (tagName != null)) {
            String text = parser.getText();

            map.put(tagName, text);
            tagName = null;
          }
          parser.next();
          eventType = parser.getEventType();
        }
      }
      catch (Exception e)
      {
        success = false;
      }
      parser.close();
    }
    else {
      success = false;
    }
    return success;
  }
}
