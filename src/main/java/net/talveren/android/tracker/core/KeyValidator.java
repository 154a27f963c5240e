/*
 * Decides whether a caller-supplied key may be used. A key is rejected when it is null or empty,
 * or when it exactly matches one of the six reserved credential and device-identifier names.
 */
package net.talveren.android.tracker.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

final public class KeyValidator
{
    /**
     * Membership is tested with List.contains, which is case-sensitive, so "Token" passes while
     * "token" does not.
     */
    private final static List<String> reservedKeys = Arrays.asList(new String[] { "consumerKey",
                                                                                 "consumerSecret",
                                                                                 "token",
                                                                                 "tokenSecret",
                                                                                 "udid",
                                                                                 "macAddress" });

    public static boolean isAllowedKey(String key)
    {
        if (TextUtils.isEmpty(key)) return false;
        if (reservedKeys.contains(key)) return false;
        return true;
    }
}
