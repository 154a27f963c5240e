/*
 * Singleton event tracker. Public calls check their input, build a JSON object or map, and post a
 * task to one background HandlerThread. The event tasks shown here store the event in the
 * EventStore, and all but PageViewTask then set the dispatch period to 0. requestNextDispatch
 * posts mRunnerForNetworkDispatcher at once or after mReportPeriod seconds. dispatch raises the
 * period to 60, loads every stored event, hands the batch to the NetworkDispatcher and stays busy
 * until dispatchFinished. initialize, startSession or showInterstitial must come first, since they
 * set the caller context, the activity and the handler. The interstitial view is shared state:
 * startInterstitial creates or shows it, and stopInterstitial or onBackPressed closes it.
 */
package net.talveren.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.talveren.android.tracker.data.DataStore;
import net.talveren.android.tracker.core.ServiceLocator;
import net.talveren.android.tracker.interstitial.InterstitialView;
import net.talveren.android.tracker.request.MetaBuilder;
import net.talveren.android.tracker.request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GreeServiceTracker {
    static final int DELAY_TIME_TO_SEND_SESSION = 6;
    /**
     * Set to true after events are handed to the dispatcher, and cleared by dispatchFinished or
     * configureConsumerKey. While it is true, dispatch only reschedules and setDispatcher refuses.
     */
    private boolean mDispatcherIsBusy;
    /**
     * Set by startInterstitial or setInterstitial, and reset to null after a close from
     * stopInterstitial or DismissInterstitialTask.
     */
    InterstitialView mInterstitialView;
    /**
     * configureConsumerKey creates an HttpDispatcher only when this is null, so a dispatcher
     * installed earlier through setDispatcher is kept.
     */
    private NetworkDispatcher mNetworkDispatcher;
    /**
     * Created lazily in configureConsumerKey. storeLogEvent and dispatch dereference it without a
     * check.
     */
    EventStore mPersistEventStore;
    /**
     * Dispatch period in seconds, starting at 0. Zero posts a dispatch now, a positive value
     * delays it, and a negative value schedules nothing.
     */
    private int mReportPeriod;

    /**
     * Handler of the single background HandlerThread. Every task is posted here, so tasks run one
     * at a time in posting order. It stays null until prepareCoreHandler runs.
     */
    Handler mSdkCoreHandler;
    private static GreeServiceTracker mTracker;

    /**
     * initialize always overwrites the context, while startSession and showInterstitial fill it
     * only when it is null. The activity follows the latest startSession or showInterstitial call.
     */
    Context mCallerContext = null;
    Activity mCallerActivity = null;

    /**
     * Becomes true only once TrackerConfig.sendDeviceInfo succeeds. Until then, each
     * configureConsumerKey call tries again.
     */
    private volatile boolean mInnerInitialized = false;

    long mStartTime = 0;
    long mEndTime = 0;

    /**
     * Lower bound, in seconds, that dispatch lifts the period to each time it runs.
     */
    private final int DEFAULT_REPORT_PERIOD = 60;

    volatile boolean mSdkIsInitialized = false;
    volatile boolean mTrackingSession = false;

    static {
        mTracker = new GreeServiceTracker();
    }

    private GreeServiceTracker() {
        mSdkIsInitialized = false;
        mTrackingSession = false;
        mInnerInitialized = false;
        this.mRunnerForNetworkDispatcher = new DispatchTask(this);
    }

    /**
     * One shared runnable, so removeCallbacks in cancelPendingDispatches removes exactly the
     * pending dispatch.
     */
    private Runnable mRunnerForNetworkDispatcher;

    private void cancelPendingDispatches() {
        // Does nothing before the handler exists.
        if (this.mSdkCoreHandler != null) {
            this.mSdkCoreHandler.removeCallbacks(this.mRunnerForNetworkDispatcher);
        }
    }

    /**
     * Can be called repeatedly. The store and dispatcher are created once and device info is sent
     * until it succeeds, while the listener and busy flag are reset on every call.
     */
    final void configureConsumerKey(Context appContext, String consumerKey) {
        if ((appContext == null) || (TextUtils.isEmpty(consumerKey))) throw new IllegalStateException("Null Application or consumerKey is not allowed.");

        if (mPersistEventStore == null) {
            mPersistEventStore = new SqliteEventStore(appContext);
        }

        // Retried on every call until sendDeviceInfo returns true, and never called after that.
        if (!mInnerInitialized) {
            mInnerInitialized = TrackerConfig.sendDeviceInfo(consumerKey);
        }

        if (mNetworkDispatcher == null) {
            mNetworkDispatcher = new HttpDispatcher();
        }
        // A fresh listener replaces the previous one on every call.
        GreeServiceTrackerListener processor = new GreeServiceTrackerListener(this);
        mNetworkDispatcher.setListener(processor);

        // Clears any busy state left from an earlier dispatcher, so the next dispatch can send.
        this.mDispatcherIsBusy = false;

        mSdkIsInitialized = true;
    }

    /**
     * Synchronized like setDispatcher, so the dispatcher cannot be swapped while this method reads
     * the busy flag or hands events over.
     */
    final synchronized boolean dispatch() {
        // The first run after a task has set 0 lifts the period. For example, 0 becomes 60, which
        // posts the next run 60000 ms later, so dispatches repeat each minute until a task sets 0
        // again.
        if (mReportPeriod < DEFAULT_REPORT_PERIOD) {
            setDispatchPeriod(DEFAULT_REPORT_PERIOD);
        }

        boolean ret = false;
        // A send is already in flight, so this only pushes the next attempt one period later.
        if (this.mDispatcherIsBusy) {
            requestNextDispatch();
            ret = false;
        } else {
            // getContext must return a non-null context here. A null active network info counts as
            // not connected.
            ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            if (cm.getActiveNetworkInfo() != null) {
                isConnected = cm.getActiveNetworkInfo().isConnected();
            } else {
                isConnected = false;
            }

            if (!isConnected) {
                requestNextDispatch();
                ret = false;
            } else if ((mPersistEventStore.count()) != 0) {
                final PersistedEvent[] events = mPersistEventStore.loadEvents();
                mNetworkDispatcher.dispatch(events);
                // Marked busy after the handoff, so overlapping runs only reschedule until
                // dispatchFinished.
                this.mDispatcherIsBusy = true;
                requestNextDispatch();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns null when all three parts are empty. Otherwise it joins them as year-month-day and
     * checks only the shape: 1990, 04, 07 gives 1990-04-07, while 1990, 4, 7 gives 1990-4-7 and
     * throws. A partly empty date, such as year 1990 with an empty month and day, gives 1990-- and
     * also throws. Because digits are not range-checked, 1990-19-39 passes.
     */
    private String generateBirth(String year, String month, String day) {
        String birth = null;
        if (TextUtils.isEmpty(year) && TextUtils.isEmpty(month) && TextUtils.isEmpty(day)) {
            Log.e("TrackerLog", "No birthday info");
            birth = null;
        } else {
            birth = year + "-" + month + "-" + day;
            Pattern birthFormatPattern = Pattern.compile("^[1-9][0-9]{3}-[0-1][0-9]-[0-3][0-9]$");
            if (!birthFormatPattern.matcher(birth).matches()) {
                Log.e("TrackerLog", "invalid birthday format");
                throw new InvalidParameterException();
            }
        }
        return birth;
    }

    /**
     * Returns an empty string when no consumer key is stored in the DataStore.
     */
    final String getConsumerKey() {
        return getLocalStorage().getString("consumer_key", "");
    }

    /**
     * The static initializer already creates the instance, so this normally just returns it.
     */
    public static GreeServiceTracker getInstance() {
        if (mTracker == null) {
            mTracker = new GreeServiceTracker();
        }
        return mTracker;
    }

    /**
     * Looked up through ServiceLocator on each call, not cached.
     */
    private static DataStore getLocalStorage() {
        return (DataStore) ServiceLocator.get(DataStore.class);
    }

    final void initializeInternal(Context appContext) {
        TrackerConfig.initialize(mCallerContext);
    }

    /**
     * The map goes to PageViewTask, whose run has storeLogEvent add a where entry to this same
     * map.
     */
    private void logPageView(String url) {
        if (url == null) throw new IllegalArgumentException("pageUrl cannot be null");

        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("url", url);

        this.mSdkCoreHandler.post(new PageViewTask(this, dataMap));
    }

    /**
     * Creates the thread and handler only once; later calls keep the existing ones.
     */
    private void prepareCoreHandler() {
        if (this.mSdkCoreHandler == null) {
            HandlerThread thread = new HandlerThread("GreeServiceTracker");
            thread.start();

            this.mSdkCoreHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Period 0 posts at once, a positive period posts after that many seconds, and a negative
     * period schedules nothing. For example, 60 gives 60000 ms. A pending dispatch is replaced.
     */
    private void requestNextDispatch() {
        cancelPendingDispatches();
        if (mReportPeriod == 0) {
            mSdkCoreHandler.post(mRunnerForNetworkDispatcher);
        } else if (0 <= mReportPeriod) {
            mSdkCoreHandler.postDelayed(mRunnerForNetworkDispatcher, mReportPeriod * 1000);
        }
    }

    private void setBirthday(String birth) {
        TrackerConfig.setBirthday(birth);
    }

    /**
     * Stores the new period and reschedules the shared runnable by it. Both branches end with
     * requestNextDispatch, which cancels first, so a task's setDispatchPeriod(0) makes the next
     * dispatch run as soon as the handler reaches it.
     */
    final void setDispatchPeriod(int periodInSecond) {
        final int originalPeriod = mReportPeriod;
        mReportPeriod = periodInSecond;

        // Request the next dispatch
        if (originalPeriod <= 0) {
        // Just request the next event dispatch;
            requestNextDispatch();
        } else {
        // It is already doing dispatching event circularly
            cancelPendingDispatches();
            requestNextDispatch();
        }
    }

    private void setGender(int gender) {
        TrackerConfig.setGender(gender);
    }

    /**
     * Returns true only when it shows an idle hidden view or starts a new load.
     */
    final boolean startInterstitial() {
        boolean isLaunched = false;
        RequestBuilder builder = new RequestBuilder();

        // An existing hidden view is shown only when it is neither open nor loading and its status
        // is -1.
        if ((mInterstitialView != null) && !mInterstitialView.isShowing()) {
            if (mInterstitialView.isOpen() || mInterstitialView.isLoading()) {
                return isLaunched;
            }

            if (mInterstitialView.getStatus() != -1) {
                return isLaunched;
            }

            mInterstitialView.show();
        } else {
            // Reached when no view exists or the current one is showing. A missing view is created
            // for the caller activity, then loaded with a fresh listener unless it is already
            // loading or open.
            if (mInterstitialView == null) {
                mInterstitialView = new InterstitialView(getActivity());
            }

            if (mInterstitialView.isLoading() || mInterstitialView.isOpen()) {
                return isLaunched;
            }

            InterstitialEventHandler handler = new InterstitialEventHandler(this);

            mInterstitialView.setListener(handler);
            mInterstitialView.load(builder);
        }

        isLaunched = true;
        return isLaunched;
    }

    /**
     * Hides an open view first, then closes it and drops the reference.
     */
    private void stopInterstitial() {
        if ( mInterstitialView == null ) {
            return;
        }

        if (mInterstitialView.isOpen()) {
            mInterstitialView.hide();
        }

        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        Thread currentThread = Thread.currentThread();
        // Android views may only be touched on the UI thread. On the main thread the view is
        // closed directly; elsewhere the close is sent through the caller activity, and with no
        // activity nothing is closed.
        if (currentThread == mainThread) {
            if (mInterstitialView != null) {
                mInterstitialView.close();
                mInterstitialView = null;
            }
        } else {
            if (mCallerActivity != null) {
                mCallerActivity.runOnUiThread(new DismissInterstitialTask(this));
            }
        }
    }

    /**
     * Adds a where entry naming the current activity and writes it into the caller's own map. For
     * example, package com.example.game and local class ui.MainActivity give
     * com.example.game.ui.MainActivity. Null params get a new map, so the entry is still recorded
     * with the MetaBuilder timestamp.
     */
    void storeLogEvent(String name, Map params) {
        long timestamp = MetaBuilder.currentTimeSeconds();
        if (params != null) {
            if (mCallerActivity != null) {
                params.put("where", (mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName()));
            }
            mPersistEventStore.addEvent(timestamp, name, params);
        } else {
            Map elements = new HashMap();
            if (mCallerActivity != null) {
                elements.put("where", (mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName()));
            }
            mPersistEventStore.addEvent(timestamp, name, elements);
        }
    }
    /* package */ void storeLogEvent(String name, JSONObject data) {
        long timestamp = MetaBuilder.currentTimeSeconds();
        if (data != null) {
            try {
                if (mCallerActivity != null) data.put("where", (mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName()));
            } catch (JSONException e) {}
            mPersistEventStore.addEvent(timestamp, name, data);
        } else {
            JSONObject elements = new JSONObject();
            try {
                if (mCallerActivity != null) elements.put("where", (mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName()));
            } catch (JSONException e) {}
            mPersistEventStore.addEvent(timestamp, name, elements);
        }
    }

    /**
     * Also called first by stopSession.
     */
    public void dismissInterstitial() {
        stopInterstitial();
    }

    /**
     * Clears the busy flag so the next dispatch can send again.
     */
    void dispatchFinished() {
        this.mDispatcherIsBusy = false;
    }

    /**
     * Send queued events immediately.
     *
     * @param isStartApp
     *            if true , it will add app_start into event queue also.
     */
    public void forceSend(boolean isStartApp) {
        // The handler must already exist, or this post throws NullPointerException.
        this.mSdkCoreHandler.post(new AppStartTask(this, isStartApp));
    }

    /**
     * Both getters read the singleton's fields, not this object's.
     */
    public Activity getActivity() {
        return mTracker.mCallerActivity;
    }

    public Context getContext() {
        return mTracker.mCallerContext;
    }

    /* package */ NetworkDispatcher getDispatcher() {
        return this.mNetworkDispatcher;
    }

    public InterstitialView getInterstitial() {
        return mInterstitialView;
    }

    /**
     * The context and handler are set on the caller's thread before the setup task is posted, so
     * later posts queue behind it.
     */
    public void initialize(Application app, final String consumerKey) {
        if ((app == null) || TextUtils.isEmpty(consumerKey)) {
            throw new IllegalArgumentException("Null Application or consumerKey is not allowed");
        }

        mCallerContext = app.getApplicationContext();
        prepareCoreHandler();
        this.mSdkCoreHandler.post(new AppStartTask2(this, consumerKey));
    }

    /**
     * Log an ad click event.
     *
     * @param campaignId
     *            Campaign ID.
     * @param adAreaId
     *            Ad Area ID.
     * @param creativeId
     *            Creative ID.
     * @param clickX
     *            X coordinate of the click position on the creative
     * @param clickY
     *            Y coordinate of the click position on the creative
     * @return result : true , if all parameters are valid.
     */
    public boolean logClick(int campaignId, int adAreaId, int creativeId, int clickX, int clickY) {
        boolean result = false;

        // A value of -1 in any of the three IDs rejects the call and posts nothing. Any other
        // value, including other negatives, passes.
        if ((campaignId == -1) || (adAreaId == -1) || (creativeId == -1)) {
            Log.e("TrackerLog", "all input prams cannot be null");
        } else {
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("campaign_id", campaignId);
                dataObject.put("ad_area_id", adAreaId);
                dataObject.put("creative_id", creativeId);
                dataObject.put("click_position_x", clickX);
                dataObject.put("click_position_y", clickY);
                // Posted only after every put succeeded, so a failed put posts nothing and returns
                // false.
                this.mSdkCoreHandler.post(new ClickTask(this, dataObject));
                result = true;
            } catch (JSONException err) {
                Log.e("TrackerLog", "invalid input params exist. : " + err.getMessage());
            }
        }
        return result;
    };
    /**
     * Log a custom event.
     *
     * @param name
     *            event name
     * @param hash
     *            event parameters
     * @return re : true, if event name is valid
     */

    public boolean logEvent(String name, Map hash) {
        // A null or empty name still posts an event with an empty name, but the call returns
        // false.
        boolean result = true;
        if (name == null || name.equals("")) {
            Log.e("TrackerLog", "event cannot be null");
            result = false;
        }

        JSONObject dataObject = new JSONObject();

        try {
            if (result) dataObject.put("name", name);
            else dataObject.put("name", "");
            // Params are nested only when the map has entries; a null or empty map leaves them
            // out.
            if (hash != null && !hash.isEmpty()) dataObject.put("params", new JSONObject(hash));
        } catch (JSONException err) {
            Log.e("TrackerLog", "invalid data format. : " + err.getMessage());
            // A conversion failure returns false before anything is posted.
            return false;
        }
        // mSdkCoreHandler is used without a null check here, as in the other log methods.
        this.mSdkCoreHandler.post(new CustomEventTask(this, dataObject));
        return result;
    };

    /**
     * Log an ad impression event.
     *
     * @param campaignId
     *            Campaign ID.
     * @param adAreaId
     *            Ad Area ID.
     * @param creativeId
     *            Creative ID.
     * @return result : true , if all parameters are valid.
     */
    public boolean logImpression(int campaignId, int adAreaId, int creativeId) {
        boolean result = false;
        // Same -1 rejection as logClick.
        if ((campaignId == -1) || (adAreaId == -1) || (creativeId == -1)) {
            Log.e("TrackerLog", "all input prams cannot be null");
        } else {
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("campaign_id", campaignId);
                dataObject.put("ad_area_id", adAreaId);
                dataObject.put("creative_id", creativeId);
                this.mSdkCoreHandler.post(new ImpressionTask(this, dataObject));
                result = true;
            } catch (JSONException err) {
                Log.e("TrackerLog", "invalid input params exist. : " + err.getMessage());
            }
        }
        return result;
    };
    /**
     * Log a transaction. Only the given (non-null) objects are used.
     *
     * @param purchase
     *            Purchase JSON string containing productId, orderId and purchaseState.
     * @param product
     *            Product JSON string containing title and price.
     * @return true, when JSONstring is parse successfully.
     */
    public boolean logPayment(String purchase, String product) {
        boolean result = false;
        // Either string alone is enough; with both null the call returns false without posting.
        if (purchase == null && product == null) {
            Log.e("TrackerLog", "one of the input string must not be null.");
        } else {
            try {
                JSONObject dataObject = new JSONObject();
                if (purchase != null) {
                    JSONObject purchaseObject;
                    purchaseObject = new JSONObject(purchase);
                    // getString and getInt throw JSONException when a key is missing, which drops
                    // the whole event and returns false.
                    dataObject.put("product_id", purchaseObject.getString("productId"));
                    dataObject.put("transaction_id", purchaseObject.getString("orderId"));
                    dataObject.put("status", purchaseObject.getInt("purchaseState"));
                }

                if (product != null) {
                    JSONObject productObject = new JSONObject(product);
                    dataObject.put("product_title", productObject.getString("title"));
                    String price = productObject.getString("price");
                    // The price is split into two parts: digits and dots give the amount, and
                    // every other character gives the symbol. For example, $4.99 gives 4.99 and $,
                    // which maps to USD. A price with no digits leaves an empty string, and
                    // parseDouble then throws NumberFormatException, which the catch below does
                    // not cover.
                    double priceValue = Double.parseDouble(price.replaceAll("[^0-9\\.]", ""));
                    String priceTitle = price.replaceAll("[0-9\\.]", "");
                    Locale[] locales = Locale.getAvailableLocales();

                    // Three symbols map directly to a code; any other symbol falls back to a
                    // search over all locales.
                    if (priceTitle.equals("\u00a5")) {
                        dataObject.put("price_locale", "JPY");
                    } else if (priceTitle.equals("$")) {
                        dataObject.put("price_locale", "USD");
                    } else if (priceTitle.equals("\u20ac")) {
                        dataObject.put("price_locale", "EUR");
                    } else {
                        // Takes the first locale whose currency symbol starts with the extracted
                        // symbol, in default, locale-specific or half-width form. If none matches,
                        // price_locale is left out.
                        for (int i = 0; i < locales.length; i++) {
                            try {
                                // Currency.getInstance throws IllegalArgumentException for locales
                                // without a supported country; the catch skips those.
                                Currency currency = Currency.getInstance(locales[i]);
                                String halfWidthSymbol = MetaBuilder.toHalfWidth(currency.getSymbol(locales[i]));
                                if (currency.getSymbol().startsWith(priceTitle)
                                        || currency.getSymbol(locales[i]).startsWith(priceTitle)
                                        || halfWidthSymbol.startsWith(priceTitle)) {
                                    dataObject.put("price_locale", currency.getCurrencyCode());
                                    break;
                                }
                            } catch (IllegalArgumentException e) {};
                        }
                    }
                    dataObject.put("price", priceValue);
                }
                // Reached only when all parsing succeeded.
                this.mSdkCoreHandler.post(new JsonPaymentTask(this, dataObject));
                result = true;
            } catch (JSONException err) {
                Log.e("TrackerLog", "input string isn't json format. : " + err.getMessage());
            }
        }
        return result;
    };
    /**
     * Log a transaction.
     *
     * @param productId
     *            ID of the item purchased
     * @param productTitle
     *            Display name of the product purchased
     * @param price
     *            amount of the item as a decimal number
     * @param priceLocal
     *            currency code
     * @param payoutKind
     *            kind of payout (not recorded)
     * @param transactionId
     *            ID of the transaction
     * @param transactionState
     *            Payment transaction state
     * 
     * @return result : true , if all parameters are valid.
     */
    public boolean logPayment(String productId, String productTitle, double price,
            String priceLocal, int payoutKind, String transactionId, int transactionState) {
        // Missing strings become empty values and the event is still posted, but the call returns
        // false.
        boolean result = true;

        if ((productId == null) || (productTitle == null) || (priceLocal == null)) {
            Log.e("TrackerLog", "one of the input string must not be null.");
            result = false;
        }
        try {
            JSONObject dataObject = new JSONObject();
            if (productId != null) {
                dataObject.put("product_id", productId);
            } else {
                dataObject.put("product_id", "");
            }

            if (transactionId != null) {
                dataObject.put("transaction_id", transactionId);
            } else {
                dataObject.put("transaction_id", "");
            }

            dataObject.put("status", transactionState);

            if (productTitle != null) {
                dataObject.put("product_title", productTitle);
            } else {
                dataObject.put("product_title", "");
            }

            if (priceLocal != null) {
                dataObject.put("price_locale", priceLocal);
            } else {
                dataObject.put("price_locale", "");
            }

            dataObject.put("price", price);
            this.mSdkCoreHandler.post(new PaymentTask(this, dataObject));
        } catch (JSONException err) {
            Log.e("TrackerLog", "input string isn't json format. : " + err.getMessage());
            result = false;
        }
        return result;
    };

    /**
     * Lets an activity's back handling close an open interstitial; true means the press was
     * consumed.
     */
    public boolean onBackPressed() {
        if (mInterstitialView != null && mInterstitialView.isOpen()) {
            mInterstitialView.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false and runs nothing before the handler exists.
     */
    public boolean runOnServiceTrackerThread(Runnable runnable) {
        if (mSdkCoreHandler == null) return false;

        mSdkCoreHandler.post(runnable);
        return true;
    };

    /**
     * Refuses while a send is in flight, so a running dispatch keeps its dispatcher. The old
     * dispatcher is cancelled before the swap, and the new one gets a fresh listener.
     */
    public synchronized boolean setDispatcher(NetworkDispatcher dispatcher) {
        if (this.mDispatcherIsBusy) {
            return false;
        }

        if (this.mNetworkDispatcher != null) {
            this.mNetworkDispatcher.cancel();
        }

        this.mNetworkDispatcher = dispatcher;

        GreeServiceTrackerListener processor = new GreeServiceTrackerListener(this);
        this.mNetworkDispatcher.setListener(processor);
        return true;
    };

    public void setInterstitial(InterstitialView interstitialView) {
        this.mInterstitialView = interstitialView;
    }

    /**
     * A null or empty ID still posts a LoginTask with an empty user_id, but the call returns
     * false.
     */
    public boolean setUserId(final String id) {
        boolean flag = true;
        if (id == null || id.equals("")) {
            Log.e("TrackerLog", "Empty ID.");
            flag = false;
        }
        JSONObject json = new JSONObject();
        try {
            if (flag) json.put("user_id", id);
            else json.put("user_id", "");
        } catch (JSONException e) {
            Log.e("TrackerLog", "Illegal ID format : " + e.getMessage());
            flag = false;
        }
        this.mSdkCoreHandler.post(new LoginTask(this, json));
        return flag;
    }

    /**
     * Returns true only for gender 0, 1, 2 or 9 together with a birthday that is absent or
     * well-formed, and posts the segment update in every case. For example, 1990, 04, 07 with
     * gender 3 records the birthday but returns false.
     */
    public boolean setUserProfile(final String year, final String month, final String day, int gender) {
        boolean flag = false;
        JSONObject json = new JSONObject();
        String birth = null;
        boolean isBirthValid;

        try {
            birth = this.generateBirth(year, month, day);
            isBirthValid = true;
        } catch (InvalidParameterException e) {
            Log.e("TrackerLog", "invalid birthday format");
            birth = null;
            isBirthValid = false;
        }
        if (birth != null) {
            try {
                json.put("birthday", birth);
            } catch (JSONException e) {}
            // Only a well-formed birthday reaches TrackerConfig; an absent or malformed one is
            // sent as an empty string.
            this.setBirthday(birth);
        } else try {
            json.put("birthday", "");
        } catch (JSONException e) {}
        if ((gender == 1) || (gender == 2) || (gender == 0) || (gender == 9)) flag = isBirthValid;
        else {
            flag = false;
            Log.e("TrackerLog", "unassigned gender value");
        }

        try {
            json.put("gender", gender);
        } catch (JSONException e) {}
        // The gender goes to TrackerConfig even when it is out of range.
        this.setGender(gender);
        try {
            // Language and locale are read from the device default at call time, for example en
            // and en_US.
            json.put("language", Locale.getDefault().getLanguage());
            json.put("locale", Locale.getDefault().toString());
        } catch (JSONException e) {}
        this.mSdkCoreHandler.post(new SegmentUpdateTask(this, json));
        return flag;
    }

    /**
     * The setup task is posted before the show task, so the single tracker thread runs it first.
     */
    public void showInterstitial(Activity callerActivity) {
        if (callerActivity == null) {
            throw new IllegalArgumentException("Null Activity is not allowed");
        }

        if (mCallerContext == null) {
            mCallerContext = callerActivity.getApplicationContext();
        }
        this.mCallerActivity = callerActivity;

        prepareCoreHandler();
        this.mSdkCoreHandler.post(new InitializeWithKeyTask(this));
        this.mSdkCoreHandler.post(new InterstitialShowTask(this));

    }

    /**
     * InitializeTask is posted before SessionStartTask, and the single tracker thread runs them in
     * that order.
     */
    public void startSession(Activity caller) {
        if (caller == null) {
            throw new IllegalArgumentException("Null Activity is not allowed");
        }

        if (this.mCallerContext == null) {
            this.mCallerContext = caller.getApplicationContext();
        }
        this.mCallerActivity = caller;
        prepareCoreHandler();
        this.mSdkCoreHandler.post(new InitializeTask(this));
        this.mSdkCoreHandler.post(new SessionStartTask(this));
    }

    /**
     * Any interstitial is dismissed first. The stop task is posted only while a session is tracked
     * and the handler exists.
     */
    public void stopSession() {
        dismissInterstitial();
        if (mTrackingSession) {
            if (mSdkCoreHandler != null) {
                this.mSdkCoreHandler.post(new SessionStopTask(this));
            }
        }
    }
}
