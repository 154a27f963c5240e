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

/**
 * Static configuration and profile setup. initialize must run before sendDeviceInfo, because the
 * latter reads appContext.
 */
final class TrackerConfig
{
  private static SharedPreferences prefs;
  private static Context appContext;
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
    // The "Gree" preferences file is opened in private mode (0). The same name is read by
    // GreeCore.getUserId.
    prefs = context.getSharedPreferences("Gree", 0);
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);

    TreeMap localTreeMap = new TreeMap();
    String str1 = appContext.getPackageName();
    // Looks up the XML resource by name. If it is missing, the id is 0 and loadConfigXml returns
    // false with the map left empty.
    int i = appContext.getResources().getIdentifier("gree_dist_configuration", "xml", str1);
    loadConfigXml(localTreeMap, i);
    // GreeCore is initialized even when no configuration was loaded.
    GreeCore.initialize(context, localTreeMap);

    String str2 = prefs.getString("userid", "");
    // A stored user id is restored only if it is non-empty.
    if (!TextUtils.isEmpty(str2)) {
      GreeServiceTracker.getInstance().setUserId(str2);
    }
    return true;
  }

  /**
   * Writes device identifiers, the consumer key and the app version into the profile store. Always
   * returns true.
   */
  public static boolean sendDeviceInfo(String consumerKey)
  {
    getProfileStore().putString("androidid", DeviceInfo.getAndroidId());

    String str = DeviceInfo.getMacAddress();

    // The MAC and device id are stored only when available, which depends on permissions.
    if (str != null) {
      getProfileStore().putString("mac", str);
    }
    str = DeviceInfo.getDeviceId();
    if (str != null) {
      getProfileStore().putString("adsn", str);
    }

    getProfileStore().putString("uuid", DeviceInfo.getUuid());

    getProfileStore().putString("consumer_key", consumerKey);
    try
    {
      PackageInfo localPackageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

      getProfileStore().putString("app_version", localPackageInfo.versionName);
    } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
      // "0.0.0" is stored when the package cannot be found.
      getProfileStore().putString("app_version", "0.0.0");
    }
    return true;
  }

  /**
   * Flattens the XML into tag name to text pairs. Only the first text after a start tag is kept,
   * and a later tag with the same name overwrites the value. Returns false on a missing resource
   * or a parse error; pairs read before the error stay in the map.
   */
  private static boolean loadConfigXml(TreeMap<String, String> map, int xmlResId) {
    Object localObject1 = null;

    boolean success = true;
    String str1 = null;
    try
    {
      localObject1 = appContext.getResources().getXml(xmlResId);
    }
    catch (Exception localException2)
    {
      success = false;
    }
    if (localObject1 != null) {
      try {
        int i = ((XmlResourceParser)localObject1).getEventType();
        // Event 1 is END_DOCUMENT, 2 is START_TAG and 4 is TEXT in XmlPullParser.
        while (((XmlResourceParser)localObject1).getEventType() != 1)
        {
          if (i == 2) {
            str1 = ((XmlResourceParser)localObject1).getName();
          }
          else if ((((XmlResourceParser)localObject1).getEventType() == 4) && (str1 != null)) {
            String str2 = ((XmlResourceParser)localObject1).getText();

            map.put(str1, str2);
            // Cleared so that text after a closing tag is not assigned to the previous tag.
            str1 = null;
          }
          ((XmlResourceParser)localObject1).next();
          i = ((XmlResourceParser)localObject1).getEventType();
        }
      }
      catch (Exception localException1)
      {
        success = false;
      }
      ((XmlResourceParser)localObject1).close();
    }
    else {
      success = false;
    }
    return success;
  }
}
