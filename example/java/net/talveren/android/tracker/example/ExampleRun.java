package net.talveren.android.tracker.example;

import android.os.Looper;
import android.os.SystemClock;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.interstitial.InterstitialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric as a device would: create, start, back press on the ad,
 * stop; then moves the clock on so the delayed sends go out. Run by example/run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start();
        // This polls up to 200 times, 50 ms apart (about 10 s), for the ad to open. The load runs
        // on its own thread and reports back through the main looper.
        for (int i = 0; (i < 200) && !adOpen(); i++) {
            pass(50);
        }
        System.out.println("example: interstitial shown: " + adOpen());
        // A back press on the open ad should close it, so the next line prints false.
        controller.get().onBackPressed();
        System.out.println("example: interstitial shown after back press: " + adOpen());
        controller.stop();
        // Each 60 s step of the Robolectric clock lets delayed sends fire, such as the session
        // sent six seconds after stop and the periodic cycle.
        for (int i = 0; i < 3; i++) {
            SystemClock.sleep(60000);
            pass(500);
        }
    }

    private static boolean adOpen() {
        InterstitialView ad = GreeServiceTracker.getInstance().getInterstitial();
        return (ad != null) && ad.isOpen();
    }

    /** Runs the main looper and lets the tracker's threads work for a while. */
    private static void pass(long millis) throws InterruptedException {
        // The first idle runs what is already posted. The idle after the sleep runs what the
        // tracker's threads posted meanwhile.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
