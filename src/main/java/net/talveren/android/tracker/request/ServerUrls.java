/*
 * Derives the API base URL and Host header from process-wide environment state and the frontend
 * API name stored in DataStore, which defaults to "api-st". setEnvironment turns an environment
 * name into a host suffix or switches to a custom base URL. getBaseUrl and getApiHost read that
 * static state; until setEnvironment runs, the suffix is empty and the production form is used.
 */
package net.talveren.android.tracker.request;

import net.talveren.android.tracker.core.ServiceLocator;
import net.talveren.android.tracker.data.DataStore;

final public class ServerUrls
{
    /**
     * An empty suffix means production; otherwise it is appended directly after the frontend API
     * name in the host.
     */
    private static String suffix = "";
    private static boolean customEnabled = false;
    private static String customUrl = "";

    /**
     * Production gets https and any non-empty suffix gets http; the result always ends in a slash,
     * which callers rely on when appending paths such as "v1.0/track".
     */
    public static String getBaseUrl()
    {
        if (customEnabled)
        {
            return customUrl;
        }

        if (suffix.equals("")) // production mode
        {
            String frontApi = getSettings().getWithDefault("serverFrontendApi", "api-st");
            return buildUrl(frontApi, true);
        }

        String frontApi = getSettings().getWithDefault("serverFrontendApi", "api-st");
        return buildUrl(frontApi, false);
    }

    private static String buildUrl(String frontApi, boolean isHttps)
    {
        String host = buildHost(frontApi);
        String prefix = "";
        if (isHttps)
        {
            // isHttps is passed true only while the suffix is empty, so this branch yields https.
            prefix = (suffix.length() == 0) ? "https://" : "http://";
        }
        else
        {
            prefix = "http://";
        }

        return prefix + host + "/";
    }

    /**
     * Lower-cases the value, then maps "sandbox" or "sb" to "-sb" and "production" or empty to "";
     * anything else is used as given, so "Foo" becomes suffix "foo" and host "api-stfoo".
     */
    private static void setSuffix(String value)
    {
        if (value == null)
        {
            throw new RuntimeException("Pass the suffix strings for your application!");
        }

        value = value.toLowerCase();

        if (value.equals("sandbox") || value.equals("sb"))
        {
            suffix = "-sb";
        }
        else if (value.equals("production") || value.equals(""))
        {
            suffix = "";
        }
        else
        {
            suffix = value;
        }
    }

    /**
     * Names are matched case-sensitively and null means production; every branch first clears
     * custom mode. With instance "2", staging gives "-2", stagingSandbox "-sb2", develop
     * "-dev-2.dev" and developSandbox "-sb-dev-2.dev".
     */
    public static void setEnvironment(String environment, String greeApiInstance)
    {
        if (environment == null)
        {
            environment = "production";
        }
        customEnabled = false;

        if (environment.equals("develop"))
        {
            setSuffix("-dev-" + greeApiInstance + ".dev");
        }
        else if (environment.equals("developSandbox"))
        {
            setSuffix("-sb-dev-" + greeApiInstance + ".dev");
        }
        else if (environment.equals("stagingSandbox"))
        {
            setSuffix("-sb" + greeApiInstance);
        }
        else if (environment.equals("staging"))
        {
            setSuffix("-" + greeApiInstance);
        }
        else if (environment.equals("sandbox"))
        {
            setSuffix("-sb");
        }
        else if (environment.equals("custom"))
        {
            // Custom takes the whole base url from the second argument and leaves the suffix
            // unchanged; only getBaseUrl honours the flag.
            customUrl = greeApiInstance;
            customEnabled = true;
        }
        else
        {
            setSuffix(environment);
        }
    }

    /**
     * Returns a bare host name with no scheme or slash, for the Host header.
     */
    public static String getApiHost()
    {
        return buildHost(getSettings().getWithDefault("serverFrontendApi", "api-st"));
    }

    private static String buildHost(String frontApi)
    {
        /* If the frontend API name is empty, the suffix loses its leading dash */
        String hostSuffix = suffix;
        // For example, an empty name with suffix "-sb-dev-2.dev" gives a host starting
        // "sb-dev-2.dev.", which still takes the development domain.
        if (frontApi.equals(""))
        {
            if (hostSuffix.startsWith("-"))
            {
                hostSuffix = hostSuffix.substring(1);
            }
        }

        // A suffix ending in ".dev" selects the development domain; for example, api-st with
        // suffix -sb gives api-st-sb.talveren.net.
        return frontApi + hostSuffix + "." + (hostSuffix.endsWith(".dev") ? "gree-dev.net" : "talveren.net");
    }

    /* internal methods */
    private static DataStore getSettings()
    {
        // Looked up on each call, so it sees whatever registry ServiceLocator.init most recently
        // installed.
        return (DataStore) ServiceLocator.get(DataStore.class);
    }
}
