/*
 * Callback that receives either one integer result or an array of them.
 */
package net.talveren.android.tracker;

interface CountCallback {
    public void onResult(int result);

    public void onResult(int results[]);
}
