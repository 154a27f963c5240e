/*
 * Loads and shows one interstitial ad. load posts the request meta on a background thread and
 * saves the reply's cstore to a private file. It downloads the frame and close-button images only
 * when MetaBuilder reports their urls changed, and keeps the creative url. The result goes to the
 * listener on the UI thread, so setListener must be called before load. show builds a full-screen
 * dialog from the cached images and a WebView for the creative, and close or a cancel dismisses
 * it. Two static flags tell every instance whether an ad is pending or on screen.
 */
package net.talveren.android.tracker.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.android.tracker.HttpDispatcher;
import net.talveren.android.tracker.request.AdError;
import net.talveren.android.tracker.request.MetaBuilder;
import net.talveren.android.tracker.request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interstitial ad: loads the creative and its frame and close button images from the ad server,
 * then shows them in a full-screen dialog over the activity.
 */
public class InterstitialView implements InterstitialContent {
    /**
     * Fixed file names in the app's files dir, shared by every instance. A download overwrites the
     * earlier image, so show uses whatever was fetched last.
     */
    private static final String FRAME_FILE = "frame_cache.9.png";
    private static final String BUTTON_FILE = "btn_cache.png";

    /** True from construction until close() or a failed load. */
    private static volatile boolean mShowing = false;
    /** True while a request or an image download is in flight. */
    private static volatile boolean mLoading = false;

    private final Activity mActivity;
    private InterstitialListener mListener;
    private Dialog mDialog;
    private String mCreativeUrl;
    /**
     * Stays -1 after a successful load.
     */
    private int mStatus = -1;

    public InterstitialView(Activity activity) {
        mActivity = activity;
        // Setting the static flag here marks an ad as showing for the whole process before
        // anything has loaded.
        mShowing = true;
    }

    public static boolean isShowing() {
        return mShowing;
    }

    public static boolean isLoading() {
        return mLoading;
    }

    public boolean isOpen() {
        // False before show and after close, and also after hide, since a hidden dialog reports
        // isShowing as false.
        return (mDialog != null) && mDialog.isShowing();
    }

    /**
     * -1 until a load fails, then the code of its AdError.
     */
    public int getStatus() {
        return mStatus;
    }

    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }

    /**
     * Requests an ad off the UI thread, then tells the listener on the UI thread.
     */
    public void load(final RequestBuilder builder) {
        // Set before the thread starts, so isLoading is already true when load returns.
        mLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network and file work runs on this thread. Only the flag changes and the
                // listener call are posted to the UI thread.
                final AdError error = request(builder);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading = false;
                        if (error == null) {
                            // The view passes itself as the content. Nothing is shown here, so the
                            // listener decides when to call show.
                            mListener.onShown(InterstitialView.this);
                        } else {
                            // A failed load records its code and drops the showing flag, so a
                            // later showInterstitial can start a new ad.
                            mStatus = error.getCode();
                            mShowing = false;
                            mListener.onLoadFailed(error);
                        }
                    }
                });
            }
        }, "InterstitialView").start();
    }

    /**
     * Posts the meta to the adrequest url and keeps the reply's cstore for the next request. The
     * frame and button images are fetched only when their urls changed. Returns null on success.
     */
    private AdError request(RequestBuilder builder) {
        int code = 0;
        try {
            HttpURLConnection connection = HttpDispatcher.post(builder.buildHeaders("adrequest"), builder.toJson());
            code = connection.getResponseCode();
            // The reply is read only after a 2xx. Any other status becomes an AdError carrying
            // that status, e.g. 503.
            if ((code / 100) != 2) {
                return new AdError(code, "ad request refused");
            }
            // The body is decoded as UTF-8 and must be a JSON object with cstore, frame_url,
            // button_url and creative_url. A missing key throws JSONException and fails the load.
            JSONObject reply = new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
            Context context = mActivity.getApplicationContext();
            OutputStream out = context.openFileOutput("cstore.json", Context.MODE_PRIVATE);
            // Rewrites cstore.json as {"cstore": ...}, replacing the previous file.
            out.write(new JSONObject().put("cstore", reply.getJSONObject("cstore")).toString().getBytes("UTF-8"));
            out.close();

            String frameUrl = reply.getString("frame_url");
            // The url is saved only after the file is written, so a failed download leaves the old
            // url and is tried again on the next load.
            if (MetaBuilder.needsFrameDownload(frameUrl, context)) {
                download(frameUrl, new File(context.getFilesDir(), FRAME_FILE));
                MetaBuilder.saveFrameUrl(frameUrl);
            }
            String buttonUrl = reply.getString("button_url");
            if (MetaBuilder.needsButtonDownload(buttonUrl, context)) {
                download(buttonUrl, new File(context.getFilesDir(), BUTTON_FILE));
                MetaBuilder.saveButtonUrl(buttonUrl);
            }
            // Set only once every earlier step has succeeded.
            mCreativeUrl = reply.getString("creative_url");
            return null;
        } catch (IOException | JSONException e) {
            // code is still 0 if the failure came before a status was read. For example, a connect
            // failure gives 0, while a malformed 200 reply gives 200.
            return new AdError(code, e.toString());
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-2xx image reply is thrown as IOException, which request turns into an AdError.
        if ((connection.getResponseCode() / 100) != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        // The file is opened only after the status check, so a refused download leaves the cached
        // image untouched.
        OutputStream out = new FileOutputStream(file);
        out.write(read(connection.getInputStream()));
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1 at end of stream, then closes the stream.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * A full-screen dialog: the frame image behind the creative, and the button image that closes
     * it.
     */
    public void show() {
        File dir = mActivity.getFilesDir();
        FrameLayout layout = new FrameLayout(mActivity);

        ImageView frame = new ImageView(mActivity);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        // decodeFile returns null if the cached file is missing or is not an image, which leaves
        // the frame empty.
        frame.setImageBitmap(BitmapFactory.decodeFile(new File(dir, FRAME_FILE).getPath()));
        layout.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebView creative = new WebView(mActivity);
        creative.loadUrl(mCreativeUrl);
        FrameLayout.LayoutParams creativeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Converts 24 dp to pixels, e.g. 24 * 2.0 density = 48 px on each side, so the frame shows
        // around the creative.
        int margin = (int) (24 * mActivity.getResources().getDisplayMetrics().density);
        creativeParams.setMargins(margin, margin, margin, margin);
        layout.addView(creative, creativeParams);

        ImageButton closeButton = new ImageButton(mActivity);
        closeButton.setImageBitmap(BitmapFactory.decodeFile(new File(dir, BUTTON_FILE).getPath()));
        closeButton.setContentDescription("Close");
        closeButton.setOnClickListener(view -> close());
        // Added last, so it draws above the creative, pinned to the top end corner.
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(layout);
        // A cancel, such as a back key press on the dialog, goes through close so the static flags
        // are reset as well.
        mDialog.setOnCancelListener(dialog -> close());
        mDialog.show();
    }

    public void hide() {
        if (mDialog != null) {
            // hide keeps the dialog and the flags, so the ad can be shown again. Only close
            // releases it.
            mDialog.hide();
        }
    }

    /**
     * Dismisses the dialog and clears the flags, so the next showInterstitial loads a new ad.
     */
    public void close() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Nulling the dialog makes isOpen false and makes a repeated close dismiss nothing.
            mDialog = null;
        }
        mShowing = false;
        // Loading is cleared too, so a close during a load resets both flags.
        mLoading = false;
    }
}
