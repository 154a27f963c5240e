package net.talveren.android.tracker.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.talveren.android.tracker.GreeServiceTracker;

import org.cocos2dx.cpp.PlayServiceNativeListener;

/**
 * What an app does with the library: initialize it, track its session, log a few events, show an
 * interstitial and hand it the back key. It also plays the game's part for the native listener.
 */
public class ExampleActivity extends Activity {
    private final GreeServiceTracker mTracker = GreeServiceTracker.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker.initialize(getApplication(), "example-consumer-key");

        // The native library is loaded before the listener is created and told of success.
        System.loadLibrary("playservice");
        PlayServiceNativeListener listener = new PlayServiceNativeListener(0x5eed);
        listener.onSuccess();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mTracker.startSession(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("stage", "1-3");
        mTracker.logEvent("stage_clear", params);
        mTracker.setUserId("example-user");
        mTracker.logPayment("{\"productId\":\"gem_100\",\"orderId\":\"order-1\",\"purchaseState\":0}",
                "{\"title\":\"100 gems\",\"price\":\"$0.99\"}");
        mTracker.showInterstitial(this);
    }

    @Override
    public void onBackPressed() {
        // The tracker returns true when the back key closed its interstitial. Only otherwise does
        // the activity handle the key.
        if (!mTracker.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        // The session is stopped, and an open interstitial closed with it, before the activity's
        // own stop runs.
        mTracker.stopSession();
        super.onStop();
    }
}
