/*
 * Reads the default user agent on API 16, where GreeCore.createUserAgent sends it, by reflectively
 * constructing the hidden WebSettingsClassic with a null WebViewClassic and asking it for the user
 * agent string. Any failure, such as those classes being absent, falls back to creating a WebView
 * and reading its settings.
 */
package net.talveren.android.tracker.core;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

final class WebUserAgent
{
  static String getWebViewUserAgent(Context context)
  {
    try
    {
      Class<?> settingsClass = Class.forName("android.webkit.WebSettingsClassic");
      Class<?> webViewClass = Class.forName("android.webkit.WebViewClassic");
      Constructor<?> constructor = settingsClass.getDeclaredConstructor(new Class[] { Context.class, webViewClass });
      constructor.setAccessible(true);
      try {
        WebSettings webSettings = (WebSettings)constructor.newInstance(new Object[] { context, null });

        return webSettings.getUserAgentString();
      } finally {
        constructor.setAccessible(false);
      }
    }
    catch (Exception ex)
    {
      return new WebView(context).getSettings().getUserAgentString();
    }
  }
}
