/*
 * Keeps a native delegate handle and forwards a sign-in success event to native code through JNI.
 */
package org.cocos2dx.cpp;

public class PlayServiceNativeListener {
    private static final String TAG = PlayServiceNativeListener.class.getSimpleName();

    private long mDelegate;

    private native void playServiceSignOnSuccess(long delegate);

    public PlayServiceNativeListener(long delegate) {
        mDelegate = delegate;
    }

    public void onSuccess() {
        // The native side receives the same handle that was passed to the constructor.
        playServiceSignOnSuccess(mDelegate);
    }
}
