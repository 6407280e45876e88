/*
 * Told on the background thread whether DownloadImageTask found an acceptable image.
 */
package com.rentetor.apozept.HelperClasses;

public abstract class DownloadImageTaskCallback {
    public abstract void onCallback(Boolean result);
}
