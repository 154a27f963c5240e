/*
 * Holds a process-wide static map of configuration parameters. GreeCore.initialize installs a copy
 * of the loaded config through setParams and then adds allowed and stored values with putParam;
 * getParam reads entries back as strings.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.talveren.android.tracker.request.MetaBuilder;

public class CoreData
{
  private static Map params = new HashMap();
  private static final String tag = CoreData.class.getSimpleName();

  private CoreData() {}

  public static String getParam(String key) {
    try {
      // Any exception while reading or converting the value is swallowed, and "" is returned
      // instead.
      return MetaBuilder.safeToString(params.get(key)); } catch (Exception e) {
    }
    return "";
  }

  public static Map getParams()
  {
    // This returns the live map, not a copy, so a caller's changes are seen by getParam.
    return params;
  }

  public static Map putParam(String key, String value) {
    params.put(key, value);
    return params;
  }

  public static void setParams(Context context, Map params) {
    if (context == null) {
      throw new IllegalArgumentException("Null context when initialize CoreData");
    }
    if (params == null) {
      throw new IllegalArgumentException("Null Params when initialize CoreData");
    }
    CoreData.params = params;
  }

}
