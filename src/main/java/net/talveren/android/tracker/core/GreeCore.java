/*
 * Builds the process-wide core once, through initialize: it creates the singleton holding the
 * context and user agent, copies the config into CoreData, sets the server environment from two
 * params, and starts ServiceLocator. It then writes allowed config keys to the DataStore and loads
 * every stored DataStore value back into CoreData, where it replaces any value under the same key.
 * getInstance throws until initialize has run.
 */
package net.talveren.android.tracker.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.talveren.android.tracker.data.DataStore;
import net.talveren.android.tracker.request.Preconditions;
import net.talveren.android.tracker.request.ServerUrls;

public final class GreeCore
{
  private static GreeCore instance;
  private static boolean initialized = false;
  private static Context appContext;
  Context context;
  String userAgent;
  private static DataStore dataStore;

  private GreeCore(Context context)
  {
    this.context = context;
    appContext = context;
    Runnable r = new UserAgentTask(this);

    Looper mainLooper = Looper.getMainLooper();

    // the user agent has to be read on the main thread
    if (mainLooper.getThread() == Thread.currentThread()) {
      r.run();
    }
    else {
      // Off the main thread the user agent is set later by the posted task, so getUserAgent
      // returns null until the main looper runs it.
      Handler h = new Handler(mainLooper);
      h.post(r);
    }
  }

  public static String getVersion() {
    return "1.3.0";
  }

  public static void initialize(Context context, TreeMap configParams) {
    Preconditions.checkNotNull(context, "Null context when initialize GreeCore");
    Preconditions.checkNotNull(configParams, "Null params when initialize GreeCore");
    instance = new GreeCore(context);

    // The config map is cloned, so later putParam calls change CoreData's copy and not the
    // caller's TreeMap.
    CoreData.setParams(context, (Map)configParams.clone());

    ServerUrls.setEnvironment(CoreData.getParam("developmentMode"), CoreData.getParam("serverUrlSuffix"));

    // The service locator must be ready before getDataStore reads the DataStore below.
    ServiceLocator.init(context);

    Map params = CoreData.getParams();

    if (params != null)
    {
      TreeMap filteredParams = new TreeMap();

      Set<Map.Entry> entries = params.entrySet();

      // putParam here only replaces the values of keys already in the map, which is not a
      // structural change, so this iteration does not throw ConcurrentModificationException;
      // allowed values end up in their toString form.
      for (Map.Entry entry : entries) {
        String key = (String)entry.getKey();

        if (KeyValidator.isAllowedKey(key)) {
          String value = entry.getValue().toString();
          CoreData.putParam(key, value);
          filteredParams.put(key, value);
        }

      }

      getDataStore().putAll(filteredParams);
    }

    applyStoredParams();
  }

  /**
   * This reads the same "Gree" preferences that TrackerConfig opens; appContext is set only in the
   * constructor, so initialize must have run first.
   */
  public static String getUserId() {
    SharedPreferences prefs = appContext.getSharedPreferences("Gree", Context.MODE_PRIVATE);

    return prefs.getString("userid", "");
  }

  /**
   * The source depends on the API level: WebSettings.getDefaultUserAgent from 17 on,
   * WebUserAgent's reflective lookup on 16, and below that the hidden WebSettings(Context,
   * WebView) constructor called with a null WebView, falling back to a throwaway WebView if that
   * fails.
   */
  static String createUserAgent(Context context) {
    String userAgent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      userAgent = WebSettings.getDefaultUserAgent(context);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      userAgent = WebUserAgent.getWebViewUserAgent(context);
    }
    else {
      try {
        Constructor<?> constructor = WebSettings.class.getDeclaredConstructor(new Class[] { Context.class, WebView.class });

        constructor.setAccessible(true);
        try {
          WebSettings settings = (WebSettings) constructor.newInstance(new Object[] { context, null });

          userAgent = settings.getUserAgentString();
        } finally {
          constructor.setAccessible(false);

        }

      }
      catch (Exception ex)
      {
        userAgent = new WebView(context).getSettings().getUserAgentString();
      }
    }
    return userAgent;
  }

  public static GreeCore getInstance()
  {
    if (instance == null) {
      throw new RuntimeException("Not initialized GREE!");
    }
    return instance;
  }

  private static void applyStoredParams()
  {
    Map params = getDataStore().getAll();
    if (params != null) {
      Set keys = params.keySet();
      if (keys != null) {
        for (String key : (Set<String>) keys) {
          String value = params.get(key).toString();
          if (value != null)
            CoreData.putParam(key, value);
        }
      }
    }
  }

  /**
   * The store is fetched from ServiceLocator on first use and kept for the life of the process,
   * including across later initialize calls; ServiceLocator.init must precede the first call.
   */
  private static DataStore getDataStore()
  {
    if (dataStore == null) {
      dataStore = (DataStore)ServiceLocator.get(DataStore.class);
    }

    return dataStore;
  }

  public final Context getContext() {
    return this.context;
  }

  public final String getUserAgent() {
    return this.userAgent;
  }
}
