package net.talveren.android.tracker;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Follows the "Gree" preferences: a non-empty user id written there is logged in, as
 * TrackerConfig.initialize does with the one found at start.
 */
final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // "userid".equals also copes with a null key.
        if (!"userid".equals(key)) {
            return;
        }
        String userId = prefs.getString(key, "");
        // An empty or removed id reads as "" and leaves the current user as it is.
        if (!TextUtils.isEmpty(userId)) {
            GreeServiceTracker.getInstance().setUserId(userId);
        }
    }
}
