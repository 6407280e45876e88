/*
 * Receives the bytes from CachedDownloader, or null when the download failed.
 */
package com.rentetor.apozept.HelperClasses;

public abstract class CachedDownloaderCallback {
    public abstract void onCallback(byte[] result);
}
