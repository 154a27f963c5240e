/*
 * Assembles the JSON metadata that goes with tracker requests, plus helpers used around it.
 * buildMeta gathers device identifiers, an optional account id, the consumer key and environment
 * details (OS, display, locale, operators, root status) into nested objects, encodes the
 * identifier block, and stamps the time in seconds. Settings come from the DataStore service, so
 * ServiceLocator.init must have run before any method that reads them. The download checks compare
 * a requested image URL with the one stored by saveFrameUrl or saveButtonUrl, and discard the
 * stored URL and cached file when they no longer match.
 */
package net.talveren.android.tracker.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.DeviceInfo;
import net.talveren.android.tracker.core.GreeCore;
import net.talveren.android.tracker.core.ServiceLocator;
import net.talveren.android.tracker.data.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetaBuilder
{
    /**
     * Requests the package together with its signatures; a package that is not installed yields
     * null instead of an exception.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return packageInfo;
    }

    /**
     * A null obj or a throwing toString both end in the catch, so the result is null rather than
     * an exception.
     */
    public static String safeToString(Object obj)
    {
        String result = null;
        try
        {
            result = obj.toString();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Concatenates "tracker", the stored consumer key and source in that order, hashes the
     * platform-default bytes with SHA-256, and returns the 32-byte digest as unwrapped Base64 (44
     * characters); null comes back only if SHA-256 is unavailable.
     */
    public static String hashWithConsumerKey(String source)
    {
        String result = null;

        try
        {
            String sig = "tracker" + getSettings().get("consumer_key") + source;

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = sig.getBytes();

            b = md.digest(b);
            result = Base64.encodeToString(b, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
        }

        return result;
    }

    /**
     * Only the listed code points count as convertible; any other fullwidth punctuation is left
     * unchanged by toHalfWidth.
     */
    private static boolean isFullWidthPunctuation(char c)
    {
        // Fullwidth punctuation that maps onto ASCII by subtracting 0xFEE0.
        char[] punctuations = new char[] { 0xff01, 0xff03, 0xff04, 0xff05, 0xff06,
                                          0xff08, 0xff09, 0xff0a, 0xff0b, 0xff0c,
                                          0xff0d, 0xff0e, 0xff0f, 0xff1a, 0xff1b,
                                          0xff1c, 0xff1d, 0xff1e, 0xff1f, 0xff20,
                                          0xff3b, 0xff3d, 0xff3e, 0xff3f, 0xff5b,
                                          0xff5c, 0xff5d };
        boolean result = false;
        for (char punctuation : punctuations)
        {
            if (punctuation == c)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Converts one char at a time, so the output length always equals the input length; for
     * example 'Ａ' (0xFF21) minus 0xFEE0 gives 'A' (0x41). A null pStr throws.
     */
    public static String toHalfWidth(String pStr)
    {
        char[] src = pStr.toCharArray();
        StringBuilder sb = new StringBuilder();

        for (char c : src)
        {
            if ('Ａ' <= c && c <= 'Ｚ' || // 全角 A-Z
                'ａ' <= c && c <= 'ｚ' || // 全角 a-z
                '０' <= c && c <= '９' || // 全角 0-9
                isFullWidthPunctuation(c))
            {
                c = (char) (c - 0xFEE0); // 半角 = (char) (c - 0xFEE0)
            }
            else if (0xffe5 == c)
            {
                // This code point is handled on its own because 0xFFE5 minus 0xFEE0 gives 0x105,
                // not 0xA5.
                c = 0xa5;
            }
            else if (0x2212 == c)
            {
                // The minus sign becomes the ASCII hyphen-minus.
                c = '-';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Integer division truncates, so 1,700,000,000,999 ms becomes 1,700,000,000 seconds.
     */
    public static long currentTimeSeconds()
    {
        Calendar calendar = Calendar.getInstance();

        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Only an explicit portrait configuration reports PORTRAIT; landscape, square and undefined
     * all report LANDSCAPE.
     */
    public static int getOrientation()
    {
        Configuration config = GreeCore.getInstance().getContext().getResources().getConfiguration();
        if (config.orientation != Configuration.ORIENTATION_LANDSCAPE && config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        else
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * checkCallingOrSelfPermission is true if either this process or the process calling into it
     * holds READ_PHONE_STATE.
     */
    public static boolean hasPhoneStatePermission()
    {
        Context context = GreeCore.getInstance().getContext();
        final boolean allowed = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        return allowed;
    }

    /**
     * Rotates ASCII letters by 13 within their own case, so running it twice restores the input;
     * digits and the Base64 symbols '+', '/' and '=' pass through. For example "Ab9" becomes
     * "No9".
     */
    private static String rot13(String string)
    {
        String rot13String = "";

        for (int i = 0; i < string.length(); i++)
        {
            int c = string.charAt(i);
            if (c >= 'a' & c <= 'm')
            {
                c += 13;
            }
            else if (c >= 'A' & c <= 'M')
            {
                c += 13;
            }
            else if (c >= 'n' & c <= 'z')
            {
                c -= 13;
            }
            else if (c >= 'N' & c <= 'Z')
            {
                c -= 13;
            }

            rot13String += String.valueOf((char) c);
        }

        return rot13String;
    }

    /**
     * Produces {"meta": {identifier, consumer, environment, timestamp}}; if any JSON put fails,
     * the whole result is null rather than a partial object.
     */
    public static JSONObject buildMeta()
    {
        JSONObject root = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONObject identifier = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject account = new JSONObject();
        JSONObject consumer = new JSONObject();
        JSONObject environment = new JSONObject();

        DataStore dataStore = getSettings();

        try
        {
            // A null androidid leaves the key out, because JSONObject.put with a null value
            // removes the name.
            device.put("androidid", dataStore.get("androidid"));

            String mac = dataStore.get("mac");
            if (mac != null)
            {
                device.put("mac", mac);
            }

            String adsn = dataStore.get("adsn");

            if (adsn != null)
            {
                device.put("adsn", adsn);
            }

            String buildSerial = DeviceInfo.getSerial();

            // The serial is left out when it is null, empty or the literal "unknown".
            if (buildSerial != null && !buildSerial.equals("unknown") && !buildSerial.equals(""))
            {
                device.put("build_serial", buildSerial);
            }

            identifier.put("device", device);

            String greeSnsId = GreeCore.getUserId();

            // The account block is attached to the identifier only when a non-empty user id
            // exists, so anonymous requests carry the device block alone.
            if (greeSnsId != null && !greeSnsId.equals(""))
            {
                account.put("gree_sns_id", greeSnsId);
                identifier.put("account", account);
            }

            consumer.put("consumer_key", dataStore.get("consumer_key"));

            String identifierStr = identifier.toString();
            // The identifier JSON is Base64-encoded without line breaks, the text is reversed, and
            // then letters are rotated; for example encoded "ab=" reverses to "=ba" and rotates to
            // "=on".
            String rot13String = rot13(new StringBuffer(Base64.encodeToString(identifierStr.getBytes(), Base64.NO_WRAP)).reverse().toString());

            meta.put("identifier", rot13String);
            meta.put("consumer", consumer);

            environment.put("platform", "android");
            environment.put("os_version", Build.VERSION.RELEASE);
            environment.put("app_version", dataStore.get("app_version"));
            environment.put("sdk_version", GreeCore.getVersion());
            environment.put("model_name", Build.MODEL);

            Context context = GreeServiceTracker.getInstance().getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width and height are swapped in landscape so the values always describe the
            // portrait-held screen; a 1920x1080 landscape display reports resolution_x 1080 and
            // resolution_y 1920.
            if (Configuration.ORIENTATION_LANDSCAPE == MetaBuilder.getOrientation())
            {
                environment.put("resolution_x", metrics.heightPixels);
                environment.put("resolution_y", metrics.widthPixels);
            }
            else
            {
                environment.put("resolution_x", metrics.widthPixels);
                environment.put("resolution_y", metrics.heightPixels);
            }

            environment.put("density", metrics.density);
            environment.put("density_dpi", metrics.densityDpi);
            environment.put("xdpi", metrics.xdpi);
            environment.put("ydpi", metrics.ydpi);

            boolean isRooted = DeviceInfo.isRooted();
            environment.put("compromised", isRooted);

            environment.put("locale_display_name", Locale.getDefault().getDisplayName());

            // Each operator value is added only when non-null, so absent SIM or network data
            // simply omits the key.
            String simOperator = DeviceInfo.getSimOperator();
            if (simOperator != null)
            {
                environment.put("sim_opertor", simOperator);
            }

            String networkOperator = DeviceInfo.getNetworkOperator();
            if (networkOperator != null)
            {
                environment.put("network_opertor", networkOperator);
            }

            meta.put("environment", environment);
            // Seconds, not milliseconds, from currentTimeSeconds.
            meta.put("timestamp", currentTimeSeconds());

            root.put("meta", meta);
        }
        catch (JSONException e)
        {
            return null;
        }

        return root;
    }

    /**
     * Returns false only when a saved frame URL equals url and the cached file exists. On a
     * mismatch or a missing file it forgets the saved URL and deletes the file, so the caller
     * downloads again; with nothing saved it returns true and touches no file.
     */
    public static boolean needsFrameDownload(String url, Context context)
    {
        boolean result = true;
        String cachedUrl = getSettings().getWithDefault("frame_url", null);
        if (cachedUrl != null)
        {
            // The cache lives in the app's private files directory under a fixed name, so only one
            // frame image is kept at a time.
            File file = new File(context.getFilesDir() + "/frame_cache.9.png");
            if (cachedUrl.equals(url) && file.exists())
            {
                result = false;
            }
            else
            {
                getSettings().remove("frame_url");
                file.delete();
            }
        }
        return result;
    }

    /**
     * Same rules as needsFrameDownload, using the button_url setting and its own cache file.
     */
    public static boolean needsButtonDownload(String url, Context context)
    {
        boolean result = true;
        String cachedUrl = getSettings().getWithDefault("button_url", null);
        if (cachedUrl != null)
        {
            File file = new File(context.getFilesDir() + "/btn_cache.png");
            if (cachedUrl.equals(url) && file.exists())
            {
                result = false;
            }
            else
            {
                getSettings().remove("button_url");
                file.delete();
            }
        }
        return result;
    }

    /**
     * Store this only after the file is written; needsFrameDownload also requires the file to
     * exist before it skips a download.
     */
    public static void saveFrameUrl(String url)
    {
        getSettings().put("frame_url", url);
    }

    public static void saveButtonUrl(String url)
    {
        getSettings().put("button_url", url);
    }

    /**
     * Looked up on every call; ServiceLocator.get dereferences its registry, so calling this
     * before ServiceLocator.init throws.
     */
    private static DataStore getSettings()
    {
        return (DataStore) ServiceLocator.get(DataStore.class);
    }
}
